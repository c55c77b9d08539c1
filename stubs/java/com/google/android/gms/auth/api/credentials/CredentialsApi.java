// Stand-in for com.google.android.gms.auth.api.credentials.CredentialsApi (play-services-auth): the
// Smart Lock calls the app makes.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
  PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

  PendingResult<Status> save(GoogleApiClient client, Credential credential);

  PendingResult<Status> delete(GoogleApiClient client, Credential credential);

  PendingResult<Status> disableAutoSignIn(GoogleApiClient client);
}
