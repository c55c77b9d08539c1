package com.valvavan.skydroid.auth;

import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.util.Preconditions;

import valvavan.SignInToken;
import valvavan.ValvavanSession;

/**
 * Basic class for holding data related to an Valvavan account (email + password,
 * or identity provider + identity provider ID).
 */
class Account {

  private final ValvavanSession.IdentityProvider provider;
  private final String providerId;
  private final String email;
  private final String password;
  private final SignInToken signInToken;

  /**
   * Email must be non-null. A null password is stored as "", so email accounts always return a
   * non-null password.
   */
  Account(String email, String password) {
    Preconditions.checkNotNull(email);

    if (password == null) {
      password = "";
    }

    this.provider = ValvavanSession.IdentityProvider.VALVAVAN;
    this.providerId = null;
    this.email = email;
    this.password = password;
    this.signInToken = null;
  }

  /**
   * Only providerId is required; email may be null. Password and token stay null.
   */
  Account(ValvavanSession.IdentityProvider provider, String email, String providerId) {
    Preconditions.checkNotNull(providerId);

    this.provider = provider;
    this.providerId = providerId;
    this.email = email;
    this.password = null;
    this.signInToken = null;
  }

  /**
   * A token account has null provider, email, password and providerId. Callers reading those
   * getters must allow for that.
   */
  Account(SignInToken signInToken) {
    Preconditions.checkNotNull(signInToken);

    this.provider = null;
    this.providerId = null;
    this.email = null;
    this.password = null;
    this.signInToken = signInToken;
  }

  /**
   * Returns account email.
   */
  public String getEmail() {
    return email;
  }

  /**
   * Return account password. Only set for email and password accounts.
   */
  String getPassword() {
    return password;
  }

  /**
   * Returns the provider.
   */
  ValvavanSession.IdentityProvider getProvider() {
    return provider;
  }

  /**
   * Returns the provider ID (account identifier).
   */
  String getProviderId() {
    return providerId;
  }

  /**
   * Returns the stored sign in token.
   */
  SignInToken getSignInToken() {
    return signInToken;
  }

  /**
   * This method returns {@code true} iff an account username is stored.
   */
  static boolean isSignedIn() {
      return SkydroidSettings.getInstance().getAccountUsername() != null;
  }

  /**
   * Returns the same stored account username that isSignedIn tests for null.
   */
  static String getStoredUsername(){
      return SkydroidSettings.getInstance().getAccountUsername();
  }
}
