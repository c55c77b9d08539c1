package com.valvavan.fw.util;

import com.valvavan.util.UpLog;

/**
 * Log settings of the framework layer.
 */
public final class LogHelper {

    private LogHelper() {
    }

    /**
     * Sets the minimum priority that is logged, as an android.util.Log level (5 is WARN).
     */
    public static void setLogLevel(int level) {
        UpLog.setLevel(level);
    }
}
