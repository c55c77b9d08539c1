// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging): a
// service that, started with the messaging action, hands the intent's extras to
// onMessageReceived on a worker thread, one message at a time, then stops when idle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  /** Called on a worker thread for each received message. */
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
      stopSelfResult(startId);
      return START_NOT_STICKY;
    }
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          onMessageReceived(new RemoteMessage(intent.getExtras()));
        } finally {
          stopSelfResult(startId);
        }
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }
}
