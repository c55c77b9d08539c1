// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth): the
// signed-in Google account a sign-in result carries.
package com.google.android.gms.auth.api.signin;

import java.util.Collections;
import java.util.Set;

public class GoogleSignInAccount {

  private final String email;
  private final String idToken;

  public GoogleSignInAccount(String email, String idToken) {
    this.email = email;
    this.idToken = idToken;
  }

  public String getEmail() {
    return email;
  }

  public String getIdToken() {
    return idToken;
  }

  public Set<String> getGrantedScopes() {
    // Always the single scope "email", whatever was asked for; the library returns the Scope
    // objects actually granted.
    return Collections.singleton("email");
  }
}
