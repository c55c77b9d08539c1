/*
 * Keeps one Java callback for native crashes. setHandler stores it and asks native code to install
 * its own handler, and native code then calls handleCrash, which forwards the message to the
 * stored callback when one is set.
 */
package com.valvavan.util;

public class NativeCrashHandler {

  private static Handler handler;

  public interface Handler {
    public void onCrash(String message);
  }

  /**
   * installHandler is native, so the library must already be loaded; LibraryHelper.load calls this
   * only after loadLibrary.
   */
  static synchronized void setHandler(Handler handler) {
    NativeCrashHandler.handler = handler;

    installHandler();
  }

  @NativeCallback
  // called from JNI
  private static void handleCrash(String message) {
    // Reads the static field once, so the null check and the call use the same value.
    Handler handler = NativeCrashHandler.handler;
    if (handler != null) {
      handler.onCrash(message);
    }
  }

  private static native void installHandler();

}
