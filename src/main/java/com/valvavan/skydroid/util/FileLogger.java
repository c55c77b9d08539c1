/*
 * Sends the app's UpLogger calls into slf4j and reconfigures the process-wide root logger to write
 * rotating files under the cache directory's logs folder instead of logcat. The constructor
 * creates that folder and installs the file handler before it fetches a logger named after the
 * integer prefix, so the handler is attached before any message arrives. Each logging method joins
 * tag, message and any throwable text with " :: " and returns 0. The level mapping is uneven:
 * verbose goes out at debug, the verbose overload that takes only a throwable goes out at warn,
 * and println goes out at error.
 */
package com.valvavan.skydroid.util;

import android.content.Context;

import com.valvavan.util.UpLogger;

import java.io.File;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;
import pl.brightinventions.slf4android.LoggerConfiguration;

/**
 * An {@link UpLogger} that writes log messages to rotating files in the cache directory.
 */
public class FileLogger implements UpLogger {
    public static final String CLIENT_LOG_NAME = "skydroid-client-log";
    public static final String SYSTEM_REPORT_NAME = "skydroid-skyline-system-report";
    public static final String DASH = "-";
    public static final String LOGS_DIR = "/logs";
    public static final String LOG_EXTENSION = ".log";
    public static final String ZIP_EXTENSION = ".zip";
    public static final String BIN_EXTENSION = ".bin";
    private static final String MESSAGE_SEPARATOR = " :: ";
    private static final String EMPTY = "";

    private final Logger logger;

    /**
     * Every construction changes the global root logger configuration, not only this instance's
     * logger.
     */
    public FileLogger(Context context, int namePrefix) {
        String dirPath = context.getCacheDir() + LOGS_DIR;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        configureFileHandler(context, dirPath);

        logger = LoggerFactory.getLogger(String.valueOf(namePrefix));
    }

    private void configureFileHandler(Context context, String filepath) {

        FileLogHandlerConfiguration logHandlerConfiguration = LoggerConfiguration.fileLogHandler(context);
        // Files rotate at 10 MiB, which is 10*1024*1024 = 10,485,760 bytes.
        logHandlerConfiguration.setLogFileSizeLimitInBytes(10 * 1024 * 1024);
        // %g and %u are java.util.logging FileHandler pattern tokens, the rotation generation and
        // a uniqueness number, giving names such as skydroid-client-log.0.0.log.
        String
                pattern =
                filepath + "/" + CLIENT_LOG_NAME + '.' + '%' + 'g' + '.' + '%' + 'u' + LOG_EXTENSION;
        logHandlerConfiguration.setFullFilePathPattern(pattern);

        // With the logcat handler removed first, root-logger output goes only to the files from
        // then on.
        LoggerConfiguration.configuration().removeRootLogcatHandler();
        LoggerConfiguration.configuration().addHandlerToRootLogger(logHandlerConfiguration);
    }

    @Override
    public int verbose(String tag, String msg) {
        // Verbose messages are written at debug level.
        logger.debug(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    @Override
    public int verbose(String tag, String msg, Throwable tr) {
        logger.debug(tag + MESSAGE_SEPARATOR + msg + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int debug(String tag, String msg) {
        logger.debug(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    @Override
    public int debug(String tag, String msg, Throwable tr) {
        logger.debug(tag + MESSAGE_SEPARATOR + msg + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int info(String tag, String msg) {
        logger.info(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    @Override
    public int info(String tag, String msg, Throwable tr) {
        logger.info(tag + MESSAGE_SEPARATOR + msg + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int warn(String tag, String msg) {
        logger.warn(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    @Override
    public int warn(String tag, String msg, Throwable tr) {
        logger.warn(tag + MESSAGE_SEPARATOR + msg + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int verbose(String tag, Throwable tr) {
        // Unlike the other verbose overloads, this one logs at warn level.
        logger.warn(tag + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int error(String tag, String msg) {
        logger.error(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    @Override
    public int error(String tag, String msg, Throwable tr) {
        logger.error(tag + MESSAGE_SEPARATOR + msg + MESSAGE_SEPARATOR + throwableToString(tr));
        return 0;
    }

    @Override
    public int println(int priority, String tag, String msg) {
        // The priority argument is ignored; every println is logged at error level.
        logger.error(tag + MESSAGE_SEPARATOR + msg);
        return 0;
    }

    /**
     * A null throwable yields an empty string, so the text still ends with a trailing " :: ".
     * Otherwise the result is the throwable's toString followed by its own stack frames in
     * Arrays.toString form; cause chains are not included.
     */
    private static String throwableToString(Throwable tr) {
        if (tr == null) {
            return EMPTY;
        } else {
            return tr.toString() +
                    MESSAGE_SEPARATOR + Arrays.toString(tr.getStackTrace());
        }
    }

}
