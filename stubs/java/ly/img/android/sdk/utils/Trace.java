package ly.img.android.sdk.utils;

import android.util.Log;

/*
 * Stand-in for the photo-editor SDK's Trace (the SDK core is not served): debug logging.
 */
public class Trace {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, int level) {
        Log.println(level, tag, message);
    }

    /** Logs the values, separated by spaces. */
    public static void log(String tag, Object... values) {
        StringBuilder message = new StringBuilder();
        for (Object value : values) {
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
                    : value instanceof int[] ? java.util.Arrays.toString((int[]) value) : String.valueOf(value));
        }
        Log.d(tag, message.toString());
    }

    public static void out(String tag, String message) {
        Log.i(tag, message);
    }
}
