package com.valvavan.skydroid.music;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.valvavan.util.UpLog;

/**
 * Class for handling key events for music playback control
 */
public final class KeyHandler {

  private static final String TAG = "KeyHandler";

  private final HeadSetHookRunnable hookRunnable = new HeadSetHookRunnable();

  /**
   * The handler is bound to the looper of the thread that first calls getInstance.
   */
  private final Handler handler = new Handler();

  private KeyHandler() {}

  /**
   * The holder creates the instance lazily and once, on the first getInstance call.
   */
  private static class Holder {
    private static KeyHandler INSTANCE = new KeyHandler();
  }

  public static KeyHandler getInstance() {
    return Holder.INSTANCE;
  }

  public boolean handleKeyEvent(Context context, KeyEvent event) {
    // Only key-up is acted on, so a single press triggers one action.
    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
      Intent actionIntent = null;
      int key = event.getKeyCode();

      if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == key || KeyEvent.KEYCODE_MEDIA_PAUSE == key
          || KeyEvent.KEYCODE_MEDIA_PLAY == key) {
        UpLog.debug(TAG, "PLAY/PAUSE");
        // trigger play/pause command
        actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PLAY_PAUSE");
      }
      else if (KeyEvent.KEYCODE_MEDIA_NEXT == key) {
        UpLog.debug(TAG, "NEXT");
        actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_NEXT");
      }
      else if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == key) {
        UpLog.debug(TAG, "PREV");
        actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PREVIOUS");
      }
      else if (KeyEvent.KEYCODE_MEDIA_STOP == key) {
        UpLog.debug(TAG, "STOP");
        actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_CLOSE");
      }
      else if (key == KeyEvent.KEYCODE_HEADSETHOOK) {
        // Clicks are counted and acted on only after the 300 ms window. Later clicks in the window
        // just raise the count.
        hookRunnable.clickCount++;

        // We will be handling the event here, so cache the context for use in handling the click on
        // timeout
        hookRunnable.setContext(context);

        if (hookRunnable.clickCount == 1) {
          // Only the first click of a burst schedules the runnable; rescheduling on each click
          // would run it several times.
          handler.postDelayed(hookRunnable, 300);
        }
        return true;
      }

      if (actionIntent != null) {
        actionIntent.setClass(context, MediaPlaybackService.class);
        context.startService(actionIntent);

        return true;
      }
    }

    return false;
  }

  /**
   * This runnable will be posted upon receiving headset hook event. We wait 300 ms to see if there
   * were any subsequent clicks, before determining the state of the click.
   */
  private static class HeadSetHookRunnable implements Runnable {
    private Context context;
    private int clickCount = 0;

    private void setContext(Context context) {
      this.context = context;
    }

    @Override
    public void run() {
      // One click plays or pauses, two skips to next, and three or more do nothing.
      if (clickCount == 1) {
        UpLog.debug(TAG, "PLAY/PAUSE due to single click");
        Intent actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PLAY_PAUSE");
        actionIntent.setClass(context, MediaPlaybackService.class);
        context.startService(actionIntent);
      }
      else if (clickCount == 2) {
        UpLog.debug(TAG, "NEXT due to double click");
        Intent actionIntent = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_NEXT");
        actionIntent.setClass(context, MediaPlaybackService.class);
        context.startService(actionIntent);

        // TODO What do we do on a 3 click?
      }

      // Resetting lets the next click start a new window.
      clickCount = 0;
    }
  }

}
