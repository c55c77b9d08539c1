// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): a received push
// message, built from the intent extras the messaging service is started with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

  private final Map<String, String> data;

  /** Every string extra of the bundle is one data entry. */
  public RemoteMessage(Bundle bundle) {
    Map<String, String> map = new HashMap<>();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        Object value = bundle.get(key);
        if (value instanceof String) {
          map.put(key, (String) value);
        }
      }
    }
    data = Collections.unmodifiableMap(map);
  }

  /** The data payload; empty, never null, when the message carries none. */
  public Map<String, String> getData() {
    return data;
  }
}
