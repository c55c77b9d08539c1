/*
 * Loads the JNI engine library at most once per process and optionally installs a native crash
 * handler after loading.
 */
package com.valvavan.util;

public final class LibraryHelper {

  private static final String LIBRARY_NAME = "valvavan_engine_jni";
  private static boolean loaded = false;

  /**
   * loaded is set only after both steps succeed, and once set, later calls ignore their handler.
   * Only Exception is caught, so UnsatisfiedLinkError, being an Error, propagates to the caller.
   */
  public static synchronized void load(NativeCrashHandler.Handler handler) {
    UpLog.logInfo(LibraryHelper.class, "Trying to load " + LIBRARY_NAME);
    if (!loaded) {
      try {
        System.loadLibrary(LIBRARY_NAME);

        if (handler != null) {
          NativeCrashHandler.setHandler(handler);
        }

        loaded = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static synchronized void load() {
    load(null);
  }

}
