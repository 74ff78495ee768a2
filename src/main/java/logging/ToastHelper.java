/*
 * Logs each toast's key and text, then posts the toast to the main looper so that callers on any
 * thread can show one. Every show variant delegates to showToast.
 */
package logging;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows a toast on the main thread and logs it under the key of its text. */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void showToast(Context context, String key, CharSequence text, int length) {
        Logger.log(Logger.LogCategory.INFO, "ToastHelper", key + ": " + text);
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, length).show());
    }

    public static void show(Context context, String key, CharSequence text, int length) {
        showToast(context, key, text, length);
    }

    public static void show(Context context, CharSequence text, int length) {
        // With no key, string concatenation makes the log line read "null: " followed by the text.
        showToast(context, null, text, length);
    }

    public static void showToastFromLauncher(Context context, String key, CharSequence text, int length) {
        showToast(context, key, text, length);
    }
}
