package com.valvavan.util;

import android.os.Looper;

/**
 * Helper class to check if code is running on the UI thread.
 */
public final class ThreadChecker {
    /**
     * Captured once when the class loads. The main thread is fixed for the process, so comparing
     * references is enough.
     */
    private static final Thread mainThread = Looper.getMainLooper().getThread();

    /**
     * Throws an IllegalStateException if this method is being executed on the main/UI thread.
     */
    public static void assertNotOnMainThread() {
        // Use this to keep blocking work off the UI thread.
        if (Thread.currentThread() == mainThread)
            throw new IllegalStateException("this operation is not supposed to be run on the UI thread");
    }

    /**
     * Throws an IllegalStateException if this method is not being executed on the main/UI thread.
     */
    public static void assertOnMainThread() {
        if (Thread.currentThread() != mainThread)
            throw new IllegalStateException("this operation is supposed to be run on the UI thread");
    }
}
