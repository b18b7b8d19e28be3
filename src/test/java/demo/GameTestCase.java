package demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Plays the engine's part: starts the real MainActivity and reads what JSBridge sends to the script. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected MainActivity activity;
    private int read;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of the next message named {@code name} that the script got, or null if none came yet. */
    protected String sent(String name) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExportJavaFunction.TAG);
        for (int i = read; i < logs.size(); i++) {
            String msg = logs.get(i).msg;
            try {
                JSONObject json = new JSONObject(msg.substring(msg.indexOf(' ') + 1));
                if (json.getString("name").equals(name)) {
                    read = i + 1;
                    return json.getString("value");
                }
            } catch (JSONException e) {
                throw new AssertionError(msg, e);
            }
        }
        return null;
    }

    /** Lets the main looper run until the script gets a message named {@code name}, and gives its value. */
    protected String await(String name) throws InterruptedException {
        String[] value = new String[1];
        waitFor(() -> (value[0] = sent(name)) != null);
        return value[0];
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !done.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
