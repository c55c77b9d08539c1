// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served):
// legacy push registration. With no messaging server the registration id is made locally, one
// per sender set, kept for the life of the process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

  private static GoogleCloudMessaging instance;

  private final Map<String, String> registrations = new HashMap<>();

  private GoogleCloudMessaging() {
  }

  public static synchronized GoogleCloudMessaging getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleCloudMessaging();
    }
    return instance;
  }

  /** @throws IOException when no sender id is given, as the service refuses it. */
  public synchronized String register(String... senderIds) throws IOException {
    if (senderIds == null || senderIds.length == 0) {
      throw new IOException("MISSING_SENDER_ID");
    }
    String key = Arrays.toString(senderIds);
    String id = registrations.get(key);
    if (id == null) {
      id = UUID.randomUUID().toString();
      registrations.put(key, id);
    }
    return id;
  }

  public synchronized void unregister() {
    registrations.clear();
  }
}
