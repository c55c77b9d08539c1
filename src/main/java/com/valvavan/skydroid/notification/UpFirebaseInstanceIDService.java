package com.valvavan.skydroid.notification;

import com.google.firebase.iid.FirebaseInstanceIdService;

/** Service Firebase uses for communication about push notifications (FCM tokens) */
public class UpFirebaseInstanceIDService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    // The token work is handed to a background executor, so this callback returns immediately.
    NotificationUtils.requestTokenRefresh();
  }
}
