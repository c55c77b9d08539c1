// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (firebase-iid): a service told
// when the push token changes. The local token never changes, so nothing calls onTokenRefresh
// except a start with the token-refresh action.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

  public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

  public void onTokenRefresh() {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
      onTokenRefresh();
    }
    stopSelfResult(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
