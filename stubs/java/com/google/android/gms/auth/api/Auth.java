// Stand-in for com.google.android.gms.auth.api.Auth (play-services-auth). Google's sign-in services are
// not rebuilt. Smart Lock (Credentials API) answers every call as an API that failed to connect does
// (API_NOT_CONNECTED, nothing to resolve). Google sign-in opens SignInStandInActivity, which signs in
// with the Google account the device holds.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

  public static final Api<Api.ApiOptions.NotRequiredOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");
  public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

  private static Status unavailable() {
    return new Status(CommonStatusCodes.API_NOT_CONNECTED, "Credentials API not available on this host");
  }

  public static final CredentialsApi CredentialsApi = new CredentialsApi() {
    @Override
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
      return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
        @Override
        public Credential getCredential() {
          return null;
        }

        @Override
        public Status getStatus() {
          return unavailable();
        }
      });
    }

    @Override
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
      return new PendingResult<>(unavailable());
    }

    @Override
    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
      return new PendingResult<>(unavailable());
    }

    @Override
    public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
      return new PendingResult<>(unavailable());
    }
  };

  public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
    @Override
    public Intent getSignInIntent(GoogleApiClient client) {
      // The intent starts SignInStandInActivity in this app rather than the Play services sign-in
      // screen, and no options given when the client was built are applied.
      return new Intent(client.getContext(), SignInStandInActivity.class);
    }

    @Override
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
      if (data == null) {
        return null;
      }
      int code = data.getIntExtra(SignInStandInActivity.EXTRA_STATUS, CommonStatusCodes.ERROR);
      String email = data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL);
      GoogleSignInAccount account = email == null ? null
          : new GoogleSignInAccount(email, data.getStringExtra(SignInStandInActivity.EXTRA_ID_TOKEN));
      return new GoogleSignInResult(account, new Status(code));
    }

    @Override
    public PendingResult<Status> signOut(GoogleApiClient client) {
      // Sign-out reports success without changing any state: nothing remembers a signed-in
      // account, so the next sign-in again takes the device's first Google account.
      return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
  };

  private Auth() {
  }
}
