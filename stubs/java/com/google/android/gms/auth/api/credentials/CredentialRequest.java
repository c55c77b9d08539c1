// Stand-in for com.google.android.gms.auth.api.credentials.CredentialRequest (play-services-auth):
// which kinds of stored credential a read asks for.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {

  private final boolean passwordLoginSupported;
  private final String[] accountTypes;

  private CredentialRequest(boolean passwordLoginSupported, String[] accountTypes) {
    this.passwordLoginSupported = passwordLoginSupported;
    this.accountTypes = accountTypes;
  }

  public boolean isPasswordLoginSupported() {
    return passwordLoginSupported;
  }

  public String[] getAccountTypes() {
    return accountTypes;
  }

  public static class Builder {
    private boolean passwordLoginSupported;
    private String[] accountTypes = new String[0];

    public Builder setPasswordLoginSupported(boolean supported) {
      this.passwordLoginSupported = supported;
      return this;
    }

    public Builder setAccountTypes(String... accountTypes) {
      this.accountTypes = accountTypes;
      return this;
    }

    /**
     * This builds even when password login is off and no account type is set, whereas Play
     * services throws IllegalStateException for a request that names no authentication method.
     */
    public CredentialRequest build() {
      return new CredentialRequest(passwordLoginSupported, accountTypes);
    }
  }
}
