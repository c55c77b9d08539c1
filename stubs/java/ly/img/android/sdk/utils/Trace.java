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

    public static void out(String tag, String message) {
        Log.i(tag, message);
    }
}
