/*
 * Contract for the secondary sink that UpLog forwards messages to alongside android.util.Log; each
 * method mirrors a Log method taking a tag plus message or throwable, and UpLog ignores the int
 * returned.
 */
package com.valvavan.util;

public interface UpLogger {
    public int println(int priority, String tag, String msg);

    public int verbose(String tag, String msg);

    public int verbose(String tag, String msg, Throwable tr);

    public int verbose(String tag, Throwable tr);

    public int debug(String tag, String msg);

    public int debug(String tag, String msg, Throwable tr);

    public int info(String tag, String msg);

    public int info(String tag, String msg, java.lang.Throwable tr);

    public int warn(String tag, String msg);

    public int warn(String tag, String msg, Throwable tr);

    public int error(String tag, String msg);

    public int error(String tag, String msg, Throwable tr);
}
