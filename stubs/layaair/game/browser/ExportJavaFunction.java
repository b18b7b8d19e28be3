// A stand-in for the script engine's Java-to-script bridge, which this machine lacks.
// It hands each call on the only way it can here: it logs the method and the value under its own tag,
// so a reader or a test sees what the game's script would have received.
package layaair.game.browser;

import android.util.Log;

public class ExportJavaFunction {
    public static final String TAG = "ExportJavaFunction";

    public static void CallBackToJS(Class<?> cls, String method, Object value) {
        Log.i(TAG, method + " " + value);
    }
}
