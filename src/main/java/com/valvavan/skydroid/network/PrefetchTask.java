package com.valvavan.skydroid.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

public class PrefetchTask implements Runnable {
  /**
   * Has the same value (1) as MSG_BEGIN.
   */
  public static final int MSG_START = 1;

  private static final String TAG = "PrefetchThread";

  private static final int MSG_BEGIN = 1;
  private static final int MSG_STOP = 2;
  private static final int MSG_PROGRESS = 3;

  // 10MB.
  private static final int MAX_PREFETCH_BYTES = 10 * 1024 * 1024;
  // 512KB.
  private static final int CHUNK_SIZE_BYTES = 512 * 1024;

  private final DocumentItem documentItem;

  /**
   * volatile so that stop() called from another thread is seen by the thread executing run().
   */
  private volatile boolean stopped = false;

  private PrefetchThreadListenerDelegate listenerDelegate;

  /**
   * PrefetchThreadListenerDelegate forwards the callback events to the
   * provided listener on the looper of the caller provided handler, or on
   * the current thread's looper if no handler is given.
   *
   */
  private static final class PrefetchThreadListenerDelegate extends Handler {
    public final OnPrefetchListener listener;

    public PrefetchThreadListenerDelegate(OnPrefetchListener listener, Handler handler) {
      // With no handler, the calling thread's Looper is used. setListener must then be called on a
      // thread that has a Looper.
      super(handler != null ? handler.getLooper() : Looper.myLooper());
      this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
      // With a null listener, messages are consumed and dropped.
      if (listener == null) {
        return;
      }

      // Unknown message codes are ignored.
      switch(message.what) {
        case MSG_BEGIN:
          listener.onStarted();
          break;
        case MSG_STOP:
          listener.onCompleted();
          break;
        case MSG_PROGRESS:
          // arg1 carries the progress percentage.
          listener.onProgress(message.arg1);
          break;
      }
    }
  }

  /** A listener for Prefetch thread status callbacks. */
  public interface OnPrefetchListener {

    /**
     * Called when the prefetch starts.  This function
     * will be called on the handler passed to {@link PrefetchTask#setListener(OnPrefetchListener, Handler)}.
     */
    public void onStarted();

    /**
     * Called when the prefetch has finished.  This function
     * will be called on the handler passed to {@link PrefetchTask#setListener(OnPrefetchListener, Handler)}.
     */
    public void onCompleted();

    /**
     * Called to report the prefetch progress.  This function
     * will be called on the handler passed to {@link com.valvavan.skydroid.network.PrefetchTask#setListener(OnPrefetchListener, Handler)}.
     * @param percent the progress in percent
     */
    public void onProgress(int percent);
  }

  public PrefetchTask(final DocumentItem documentItem) {
    this.documentItem = documentItem;
  }

  /** Sets the listener, and handler. */
  public void setListener(OnPrefetchListener l, Handler h) {
    this.listenerDelegate = new PrefetchThreadListenerDelegate(l, h);
  }

  /** Unsets the listener. */
  public void clearListener() {
    this.listenerDelegate = null;
  }

  public void stop() {
    UpLog.debug(TAG, "stop");
    stopped = true;
  }

  @Override
  public void run() {
  }
}
