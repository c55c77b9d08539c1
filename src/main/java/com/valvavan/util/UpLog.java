/*
 * Static logging front end that sends each accepted message to two sinks in turn: first the
 * replaceable UpLogger held in logger, then android.util.Log. Every emitting method first compares
 * its fixed Android priority with the shared static level and drops the message when the priority
 * is lower. Overloads without a tag take it from a Class's simple name or from an object's runtime
 * class, and fall back to TAG when that argument is null. The void overloads discard both results,
 * while the int overloads that take a tag return Log's result, or -1 when the message is filtered
 * out.
 */
package com.valvavan.util;

import android.os.StrictMode;
import android.util.Log;

public class UpLog {

    /**
     * Minimum priority that is let through, on Android's Log scale (VERBOSE 2 up to ASSERT 7).
     * Starting at VERBOSE lets every level pass; after setLevel(Log.WARN), logDebug tests 3 >= 5
     * and drops the message, while logWarn tests 5 >= 5 and emits it.
     */
    public static int level = Log.VERBOSE;

    /**
     * Takes effect on the next call of any method here, because every check reads the field
     * directly; a value above Log.ERROR silences all fixed-level methods, and only println with a
     * higher priority still gets through.
     */
    public static void setLevel(int level) {
        UpLog.level = level;
    }

    public static final boolean ENABLED = true;

    /**
     * Fallback tag for calls whose Class or Object argument is null, and the only tag the
     * deprecated String-only overloads use.
     */
    private static final String TAG = "SkyDroid";

    /**
     * Default sink whose methods do nothing and return 0, so until setLogger is called messages
     * reach only android.util.Log.
     */
    private static final UpLogger NOOP_LOGGER = new UpLogger() {
        @Override
        public int println(int priority, String tag, String msg) { return 0; }
        @Override
        public int verbose(String tag, String msg) { return 0; }
        @Override
        public int verbose(String tag, String msg, Throwable tr) { return 0; }
        @Override
        public int verbose(String tag, Throwable tr) { return 0; }
        @Override
        public int debug(String tag, String msg) { return 0; }
        @Override
        public int debug(String tag, String msg, Throwable tr) { return 0; }
        @Override
        public int info(String tag, String msg) { return 0; }
        @Override
        public int info(String tag, String msg, Throwable tr) { return 0; }
        @Override
        public int warn(String tag, String msg) { return 0; }
        @Override
        public int warn(String tag, String msg, Throwable tr) { return 0; }
        @Override
        public int error(String tag, String msg) { return 0; }
        @Override
        public int error(String tag, String msg, Throwable tr) { return 0; }
    };

    /**
     * Secondary sink shared by all callers; every emitting method calls it before
     * android.util.Log, so an exception thrown here stops the Log call.
     */
    private static UpLogger logger = NOOP_LOGGER;


    /**
     * The thread policy applies to the calling thread only, and it flags disk reads, disk writes
     * and network use on that thread by flashing the screen and logging. The VM policy is
     * process-wide and logs leaked closeable and SQLite objects. Neither policy depends on level.
     */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(
                new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyFlashScreen()
                        .penaltyLog()
                        .build());
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                        .detectLeakedClosableObjects()
                        .detectLeakedSqlLiteObjects()
                        .penaltyLog()
                        .build());
    }


    /**
     * Uses the class's simple name as the tag, so classes with the same simple name in different
     * packages share a tag.
     */
    public static void logVerbose(Class<?> cls, String msg, Throwable tr) {
        if (Log.VERBOSE >= level) {
            if (cls != null) {
                logger.verbose(cls.getSimpleName(), msg, tr);
                Log.v(cls.getSimpleName(), msg, tr);
            } else {
                logger.verbose(TAG, msg, tr);
                Log.v(TAG, msg, tr);
            }
        }
    }


    /**
     * The tag comes from the object's runtime class, so a subclass instance logs under the
     * subclass name rather than the declaring class.
     */
    public static void logVerbose(Object obj, String msg) {
        if (Log.VERBOSE >= level) {
            if (obj != null) {
                logger.verbose(obj.getClass().getSimpleName(), msg);
                Log.v(obj.getClass().getSimpleName(), msg);
            } else {
                logger.verbose(TAG, msg);
                Log.v(TAG, msg);
            }
        }
    }

    /**
     * Returns what Log.v returns when the message passes the level check; otherwise returns -1
     * without touching either sink.
     */
    public static int verbose(String tag, String msg) {
        if (Log.VERBOSE >= level) {
            logger.verbose(tag, msg);
            return Log.v(tag, msg);
        }
        return -1;
    }

    
    /**
     * Works like the two-argument form, with the throwable passed to both sinks alongside the
     * message.
     */
    public static int verbose(String tag, String msg, Throwable tr) {
        if (Log.VERBOSE >= level) {
            logger.verbose(tag, msg, tr);
            return Log.v(tag, msg, tr);
        }
        return -1;
    }


    /**
     * Emitted when level is DEBUG or below; a null class falls back to TAG.
     */
    public static void logDebug(Class<?> cls, String msg) {
        if (Log.DEBUG >= level) {
            if (cls != null) {
                logger.debug(cls.getSimpleName(), msg);
                Log.d(cls.getSimpleName(), msg);
            } else {
                logger.debug(TAG, msg);
                Log.d(TAG, msg);
            }
        }
    }


    public static void logDebug(Class<?> cls, String msg, Throwable tr) {
        if (Log.DEBUG >= level) {
            if (cls != null) {
                logger.debug(cls.getSimpleName(), msg, tr);
                Log.d(cls.getSimpleName(), msg, tr);
            } else {
                logger.debug(TAG, msg, tr);
                Log.d(TAG, msg, tr);
            }
        }
    }


    public static void logDebug(Object obj, String msg) {
        if (Log.DEBUG >= level) {
            if (obj != null) {
                logger.debug(obj.getClass().getSimpleName(), msg);
                Log.d(obj.getClass().getSimpleName(), msg);
            } else {
                logger.debug(TAG, msg);
                Log.d(TAG, msg);
            }
        }
    }


    public static void logDebug(Object obj, String msg, Throwable tr) {
        if (Log.DEBUG >= level) {
            if (obj != null) {
                logger.debug(obj.getClass().getSimpleName(), msg, tr);
                Log.d(obj.getClass().getSimpleName(), msg, tr);
            } else {
                logger.debug(TAG, msg, tr);
                Log.d(TAG, msg, tr);
            }
        }
    }

    /**
     * Always tags with TAG, whoever the caller is.
     */
    @Deprecated
    public static void logDebug(String msg) {
        if (Log.DEBUG >= level) {
            logger.debug(TAG, msg);
            Log.d(TAG, msg);
        }
    }

    @Deprecated
    public static void logDebug(String msg, Throwable tr) {
        if (Log.DEBUG >= level) {
            logger.debug(TAG, msg, tr);
            Log.d(TAG, msg, tr);
        }
    }

    /**
     * Returns Log.d's result, or -1 when level is above DEBUG.
     */
    public static int debug(String tag, String msg) {
        if (Log.DEBUG >= level) {
            logger.debug(tag, msg);
            return Log.d(tag, msg);
        }
        return -1;
    }


    public static int debug(String tag, String msg, Throwable tr) {
        if (Log.DEBUG >= level) {
            logger.debug(tag, msg, tr);
            return Log.d(tag, msg, tr);
        }
        return -1;
    }


    
    /**
     * Passes at the default level and after setLevel(Log.INFO), where the check is 4 >= 4; any
     * higher level drops it.
     */
    public static void logInfo(Class<?> cls, String msg) {
        if (Log.INFO >= level) {
            if (cls != null) {
                logger.info(cls.getSimpleName(), msg);
                Log.i(cls.getSimpleName(), msg);
            } else {
                logger.info(TAG, msg);
                Log.i(TAG, msg);
            }
        }
    }


    public static void logInfo(Class<?> cls, String msg, Throwable tr) {
        if (Log.INFO >= level) {
            if (cls != null) {
                logger.info(cls.getSimpleName(), msg, tr);
                Log.i(cls.getSimpleName(), msg, tr);
            } else {
                logger.info(TAG, msg, tr);
                Log.i(TAG, msg, tr);
            }
        }
    }


    public static void logInfo(Object obj, String msg) {
        if (Log.INFO >= level) {
            if (obj != null) {
                logger.info(obj.getClass().getSimpleName(), msg);
                Log.i(obj.getClass().getSimpleName(), msg);
            } else {
                logger.info(TAG, msg);
                Log.i(TAG, msg);
            }
        }
    }


    public static void logInfo(Object obj, String msg, Throwable tr) {
        if (Log.INFO >= level) {
            if (obj != null) {
                logger.info(obj.getClass().getSimpleName(), msg, tr);
                Log.i(obj.getClass().getSimpleName(), msg, tr);
            } else {
                logger.info(TAG, msg, tr);
                Log.i(TAG, msg, tr);
            }
        }
    }

    /**
     * Always tags with TAG, so messages cannot be told apart by caller.
     */
    @Deprecated
    public static void logInfo(String msg) {
        if (Log.INFO >= level) {
            logger.info(TAG, msg);
            Log.i(TAG, msg);
        }
    }

    @Deprecated
    public static void logInfo(String msg, Throwable tr) {
        if (Log.INFO >= level) {
            logger.info(TAG, msg, tr);
            Log.i(TAG, msg, tr);
        }
    }

    /**
     * Returns Log.i's result, or -1 when level filters the message out.
     */
    public static int info(String tag, String msg) {
        if (Log.INFO >= level) {
            logger.info(tag, msg);
            return Log.i(tag, msg);
        }
        return -1;
    }

    
    public static int info(String tag, String msg, Throwable tr) {
        if (Log.INFO >= level) {
            logger.info(tag, msg, tr);
            return Log.i(tag, msg, tr);
        }
        return -1;
    }


    /**
     * Passes whenever level is WARN (5) or lower, which includes the default VERBOSE.
     */
    public static void logWarn(Class<?> cls, String msg, Throwable tr) {
        if (Log.WARN >= level) {
            if (cls != null) {
                logger.warn(cls.getSimpleName(), msg, tr);
                Log.w(cls.getSimpleName(), msg, tr);
            } else {
                logger.warn(TAG, msg, tr);
                Log.w(TAG, msg, tr);
            }
        }
    }


    public static void logWarn(Class<?> cls, String msg) {
        if (Log.WARN >= level) {
            if (cls != null) {
                logger.warn(cls.getSimpleName(), msg);
                Log.w(cls.getSimpleName(), msg);
            } else {
                logger.warn(TAG, msg);
                Log.w(TAG, msg);
            }
        }
    }


    public static void logWarn(Object obj, String msg) {
        if (Log.WARN >= level) {
            if (obj != null) {
                logger.warn(obj.getClass().getSimpleName(), msg);
                Log.w(obj.getClass().getSimpleName(), msg);
            } else {
                logger.warn(TAG, msg);
                Log.w(TAG, msg);
            }
        }
    }


    public static void logWarn(Object obj, String msg, Throwable tr) {
        if (Log.WARN >= level) {
            if (obj != null) {
                logger.warn(obj.getClass().getSimpleName(), msg, tr);
                Log.w(obj.getClass().getSimpleName(), msg, tr);
            } else {
                logger.warn(TAG, msg, tr);
                Log.w(TAG, msg, tr);
            }
        }
    }

    /**
     * Deprecated form; the tag is always TAG.
     */
    @Deprecated
    public static void logWarn(String msg) {
        if (Log.WARN >= level) {
            logger.warn(TAG, msg);
            Log.w(TAG, msg);
        }
    }

    @Deprecated
    public static void logWarn(String msg, Throwable tr) {
        if (Log.WARN >= level) {
            logger.warn(TAG, msg, tr);
            Log.w(TAG, msg, tr);
        }
    }

    /**
     * Returns Log.w's result, or -1 when level is above WARN.
     */
    public static int warn(String tag, String msg) {
        if (Log.WARN >= level) {
            logger.warn(tag, msg);
            return Log.w(tag, msg);
        }
        return -1;
    }


    public static int warn(String tag, String msg, Throwable tr) {
        if (Log.WARN >= level) {
            logger.warn(tag, msg, tr);
            return Log.w(tag, msg, tr);
        }
        return -1;
    }

    /**
     * ERROR is the highest priority these methods use, so an error is dropped only when level is
     * raised above 6, for example to Log.ASSERT (7).
     */
    public static int error(String tag, String msg) {
        if (Log.ERROR >= level) {
            logger.error(tag, msg);
            return Log.e(tag, msg);
        }
        return -1;
    }


    public static int error(String tag, String msg, Throwable tr) {
        if (Log.ERROR >= level) {
            logger.error(tag, msg, tr);
            return Log.e(tag, msg, tr);
        }
        return -1;
    }


    /**
     * Unlike the other levels, errors have no deprecated String-only overload; a null object still
     * falls back to TAG.
     */
    public static void logError(Object obj, String msg) {
        if (Log.ERROR >= level) {
            if (obj != null) {
                logger.error(obj.getClass().getSimpleName(), msg);
                Log.e(obj.getClass().getSimpleName(), msg);
            } else {
                logger.error(TAG, msg);
                Log.e(TAG, msg);
            }
        }
    }


    public static void logError(Object obj, String msg, Throwable tr) {
        if (Log.ERROR >= level) {
            if (obj != null) {
                logger.error(obj.getClass().getSimpleName(), msg, tr);
                Log.e(obj.getClass().getSimpleName(), msg, tr);
            } else {
                logger.error(TAG, msg, tr);
                Log.e(TAG, msg, tr);
            }
        }
    }


    /**
     * The throwable goes to both sinks; Log.e appends its stack trace to the message.
     */
    public static void logError(Class<?> cls, String msg, Throwable tr) {
        if (Log.ERROR >= level) {
            if (cls != null) {
                logger.error(cls.getSimpleName(), msg, tr);
                Log.e(cls.getSimpleName(), msg, tr);
            } else {
                logger.error(TAG, msg, tr);
                Log.e(TAG, msg, tr);
            }
        }
    }


    public static void logError(Class<?> cls, String msg) {
        if (Log.ERROR >= level) {
            if (cls != null) {
                logger.error(cls.getSimpleName(), msg);
                Log.e(cls.getSimpleName(), msg);
            } else {
                logger.error(TAG, msg);
                Log.e(TAG, msg);
            }
        }
    }

    
    /**
     * Unlike the fixed-level methods, the caller supplies the priority and it is compared to level
     * as given, so a value such as Log.ASSERT (7) passes any level up to 7.
     */
    public static void println(int priority, String tag, String msg) {
        if (priority >= UpLog.level) {
            logger.println(priority, tag, msg);
            Log.println(priority, tag, msg);
        }
    }


    /**
     * Plain pass-through to Log.getStackTraceString; it ignores level and never reaches the
     * UpLogger sink.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Replaces the secondary sink for every caller from the next log call on; a null argument
     * makes each call that passes the level check throw NullPointerException before reaching
     * android.util.Log.
     */
    public static void setLogger(UpLogger logger) {
        UpLog.logger = logger;
    }

}
