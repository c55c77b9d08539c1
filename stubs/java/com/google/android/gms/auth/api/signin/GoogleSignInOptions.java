// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth): what a
// Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

  private final String serverClientId;
  private final boolean email;

  private GoogleSignInOptions(String serverClientId, boolean email) {
    this.serverClientId = serverClientId;
    this.email = email;
  }

  public String getServerClientId() {
    return serverClientId;
  }

  public static final class Builder {
    private String serverClientId;
    private boolean email;

    public Builder(GoogleSignInOptions options) {
      this.serverClientId = options.serverClientId;
      this.email = options.email;
    }

    /**
     * Keeps any id, even an empty one; the library's builder rejects an empty id or a second id
     * that differs from the first.
     */
    public Builder requestIdToken(String serverClientId) {
      this.serverClientId = serverClientId;
      return this;
    }

    public Builder requestEmail() {
      this.email = true;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(serverClientId, email);
    }
  }
}
