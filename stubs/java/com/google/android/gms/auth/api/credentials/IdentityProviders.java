// Stand-in for com.google.android.gms.auth.api.credentials.IdentityProviders (play-services-auth): the
// account types of provider credentials.
package com.google.android.gms.auth.api.credentials;

public final class IdentityProviders {
  public static final String GOOGLE = "https://accounts.google.com";
  public static final String FACEBOOK = "https://www.facebook.com";

  private IdentityProviders() {
  }
}
