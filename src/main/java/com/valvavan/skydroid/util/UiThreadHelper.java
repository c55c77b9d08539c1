package com.valvavan.skydroid.util;

import android.os.Handler;
import android.os.Looper;

public class UiThreadHelper {

  /**
   * Bound to the main looper, so posts from any thread run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private UiThreadHelper() {
  }

  /**
   * The holder class is initialized on first call, which creates the single instance lazily and
   * once.
   */
  public static UiThreadHelper getInstance() {
    return UiThreadHelperInstance.INSTANCE;
  }

  /**
   * Run a runnable on the main/UI thread. If called from the main thread, the runnable will be executed immediately
   * (and synchronously). Otherwise, it will be posted to the main threads queue, to be executed asynchronously at
   * a time in the future.
   *
   * @param r The runnable to execute.
   */
  public void runOnUiThread(Runnable r) {
    if (r != null) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        r.run();
      } else {
        mainHandler.post(r);
      }
    }
  }

  /**
   * A null runnable is ignored. The delay is relative to the main thread's clock.
   */
  public void runDelayed(Runnable r, long delayMs) {
    if (r != null) {
      mainHandler.postDelayed(r, delayMs);
    }
  }

  /**
   * Always queues, even when called on the main thread, unlike runOnUiThread.
   */
  public void post(Runnable r) {
    runDelayed(r, 0L);
  }

  private static class UiThreadHelperInstance {

    private static final UiThreadHelper INSTANCE = new UiThreadHelper();
  }
}
