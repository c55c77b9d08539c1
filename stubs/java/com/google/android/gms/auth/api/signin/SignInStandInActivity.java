// Stand-in for the Google sign-in screen of play-services-auth (sign-in services are not rebuilt). It
// signs in with the Google account the device holds (AccountManager, type com.google), answering with
// that e-mail and an identity token made for it here; with no such account it answers SIGN_IN_REQUIRED.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.nio.charset.StandardCharsets;

public class SignInStandInActivity extends Activity {

  public static final String EXTRA_STATUS = "googleSignInStatus";
  public static final String EXTRA_EMAIL = "googleSignInEmail";
  public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    Intent answer = new Intent();
    if (accounts.length == 0) {
      answer.putExtra(EXTRA_STATUS, CommonStatusCodes.SIGN_IN_REQUIRED);
      setResult(RESULT_CANCELED, answer);
    } else {
      String email = accounts[0].name;
      answer.putExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS);
      answer.putExtra(EXTRA_EMAIL, email);
      answer.putExtra(EXTRA_ID_TOKEN, "standin." + Base64.encodeToString(
          email.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING));
      setResult(RESULT_OK, answer);
    }
    finish();
  }
}
