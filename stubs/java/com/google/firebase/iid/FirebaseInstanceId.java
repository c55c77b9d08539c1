// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): hands out a push token
// per sender and scope. There is no messaging server here, so the token is made locally: random,
// and the same for the same sender and scope for the life of the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  private final String instanceId = UUID.randomUUID().toString().replace("-", "");
  private final Map<String, String> tokens = new HashMap<>();

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  public String getId() {
    return instanceId;
  }

  /** @throws IOException when the sender id is empty, as the service refuses it. */
  public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
    if (authorizedEntity == null || authorizedEntity.isEmpty()) {
      throw new IOException("INVALID_PARAMETERS");
    }
    String key = authorizedEntity + "|" + scope;
    String token = tokens.get(key);
    if (token == null) {
      token = instanceId + ":" + UUID.randomUUID().toString().replace("-", "");
      tokens.put(key, token);
    }
    return token;
  }
}
