/*
 * Robolectric tests that start the real MainActivity through GameTestCase and check the splash and
 * settings behaviour driven by static JSBridge calls. Bridge calls that change views are followed
 * by idle(), so work posted to the main looper has run before the views are read. Messages to the
 * script are read back with await.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

public class AppTest extends GameTestCase {
    @Test
    public void startsAsLauncherWithSplash() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals("demo.MainActivity", launch.getComponent().getClassName());
        assertSame(activity, JSBridge.mMainActivity);
        assertTrue(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void splashFollowsScript() {
        JSBridge.bgColor("#112233");
        JSBridge.setFontColor("#445566");
        JSBridge.showTips("Loading the forest");
        // The dialog's setPercent takes an int, and the test expects 42%, so 42.7 must lose its
        // fraction rather than round up to 43.
        JSBridge.loading(42.7);
        idle();
        // The text views come back in the order SplashDialog adds them, which is why index 0 is
        // the tip and index 1 the percentage.
        List<TextView> texts = views(MainActivity.mSplashDialog.getWindow().getDecorView(), TextView.class);
        TextView tips = texts.get(0);
        TextView percent = texts.get(1);
        assertEquals("Loading the forest", tips.getText().toString());
        assertEquals("42%", percent.getText().toString());
        assertEquals(Color.parseColor("#445566"), percent.getCurrentTextColor());
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) ((View) tips.getParent()).getBackground()).getColor());

        JSBridge.showTextInfo(false);
        idle();
        assertEquals(View.GONE, tips.getVisibility());
        assertEquals(View.GONE, percent.getVisibility());

        JSBridge.hideSplash();
        idle();
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void messagesReachScriptAsJson() throws InterruptedException {
        JSBridge.SendToJs("score", "{\"points\":3}");
        assertEquals("{\"points\":3}", await("score"));
    }

    @Test
    public void opensAppSettings() {
        JSBridge.openAppSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is package: followed by the app's package name.
        assertEquals("package:layaair.game", intent.getDataString());
    }
}
