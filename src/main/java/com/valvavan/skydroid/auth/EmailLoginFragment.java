/*
 * Runs the email-and-password sign-in screen. createContentView wires the two fields and buttons.
 * It then does one of three things: signs in with the stored account token when auto sign-in is on
 * and an account is signed in, fills the fields from a supplied Credential and submits it, or
 * leaves the form idle. Each path goes through the login activity's signInWithValvavan. Results
 * come back to onLoginSuccess, which completes the login from the field contents, and to
 * onLoginFailure, which shows the error and deletes a supplied credential that was rejected or
 * malformed.
 */
package com.valvavan.skydroid.auth;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.common.base.Optional;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.UpTextInputEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import valvavan.ValvavanSession;
import valvavan.core.SessionError;
import valvavan.core.UpException;

public class EmailLoginFragment extends AuthNavigationFragment {
  private static final String TAG = "EmailSigninFragment";

  private UpTextInputEditText emailEditText;
  private UpTextInputEditText passwordEditText;
  private AuthTextInputLayout emailLayout;
  private AuthTextInputLayout passwordLayout;

  private UpTextView signInButton;
  private UpTextView signInError;
  private UpTextView forgotPasswordButton;

  /**
   * Set only by newInstance or setCredential; a fragment created any other way leaves it null,
   * which autoFillCredential and onLoginFailure both check.
   */
  private Optional<Credential> credential;
  private SkydroidSettings settings = SkydroidSettings.getInstance();

  public static EmailLoginFragment newInstance(@Nullable Credential credential) {
    EmailLoginFragment fragment = new EmailLoginFragment();
    // fromNullable turns a null credential into an absent Optional, so later code can test
    // isPresent.
    fragment.credential = Optional.fromNullable(credential);
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();
    focusAndShowKeyboard(emailEditText);
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.signin_screen_email, null);
    emailLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditEmailAddress);
    passwordLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditPassword);
    emailEditText = (UpTextInputEditText) view.findViewById(R.id.layoutEditEmailAddress_editText);
    emailEditText.setHint(R.string.onboarding_placeholder_email);

    passwordEditText = (UpTextInputEditText) view.findViewById(R.id.layoutEditPassword_editText);
    passwordEditText.setHint(R.string.onboarding_placeholder_just_password);
    signInButton = (UpTextView) view.findViewById(R.id.emailSignInButton);
    signInError = (UpTextView) view.findViewById(R.id.signInError);
    forgotPasswordButton = (UpTextView) view.findViewById(R.id.forgotPasswordButton);
    String currentUsername = settings.getAccountUsername();
    emailEditText.setText(currentUsername);
    // Validation runs when focus leaves the email field, so an error appears after the user moves
    // on rather than on every keystroke.
    emailEditText.setOnFocusChangeListener((v, hasFocus) -> {
      if (!hasFocus) {
        LoginUtils.showEmailError(getResources(), emailLayout, emailEditText);
      }
    });

    emailEditText.setOnEditorActionListener(
        (v, actionId, event) -> {
          // Done on the email keyboard validates the address and moves to the password field;
          // returning true consumes the action.
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            LoginUtils.showEmailError(getResources(), emailLayout, emailEditText);
            passwordEditText.requestFocus();
            return true;
          }
          return false;
        });

    passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(v);
        // Re-evaluates the fields first so the visibility check that follows reflects the final
        // text.
        onInputChanged();
        if (signInButton.getVisibility() == View.VISIBLE) {
          passwordEditText.clearFocus();
          signInButton.requestFocus();
          // Reuses the click handler so the Done key and a tap submit identically; if the button
          // is hidden the listener returns false and nothing is submitted.
          signInButton.callOnClick();
          return true;
        }
      }
      return false;
    });

    signInButton.setOnClickListener(v -> {
      // Only the email is trimmed and normalized; the password is sent exactly as typed, and the
      // null third argument means no stored token.
      String email = normalizeId(emailEditText.getText().toString().trim());
      String password = passwordEditText.getText().toString();
      KeyboardHelper.hideKeyboard(getView());
      getLoginActivity().signInWithValvavan(email, password, null);
    });

    forgotPasswordButton.setOnClickListener(v ->
        openUrl(ServerConfig.getInstance().getUrl(ServerConfig.Key.RESET_PASSWORD_URL)));

    // Sets the initial button visibility from the prefilled username before any sign-in starts.
    onInputChanged();
    if (shouldAutoSignIn()) {
      getLoginActivity().setGateway(settings.getGateway());
      // Token sign-in passes null email and password, so the fields play no part in this path.
      getLoginActivity().signInWithValvavan(null, null, settings.getAccountToken());
    } else {
      autoFillCredential();
    }
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    watchEditText(emailEditText);
    watchEditText(passwordEditText);
  }

  /**
   * Writes to the fields and calls the activity, so it needs the content view to exist; a null
   * argument leaves the credential absent and the form idle.
   */
  public void setCredential(Credential credential) {
    this.credential = Optional.fromNullable(credential);
    autoFillCredential();
  }

  @Override
  public void showErrorMessage(String errorText) {
    signInError.setVisibility(TextUtils.isEmpty(errorText) ? View.GONE : View.VISIBLE);
    signInError.setText(errorText);
  }

  /**
   * A present credential fills both fields and is submitted at once; otherwise the form stays idle
   * for manual entry.
   */
  private void autoFillCredential() {
    if (credential != null && credential.isPresent()) {
      Credential cred = credential.get();
      emailEditText.setText(cred.getId());
      passwordEditText.setText(cred.getPassword());
      getLoginActivity().signInWithValvavan(cred.getId(), cred.getPassword(), null);
    } else {
      setUIState(UIState.IDLE);
    }
  }

  @Override
  void onLoginSuccess(SkydroidValvavan valvavan, ValvavanSession.IdentityProvider provider, String accountId) {
    // default to auto-sign-in if the user has never explicitly changed this setting
    if (!settings.hasKey(getString(R.string.settings_auto_sign_in_key))) {
      settings.setAutoSignInEnabled(true);
    }
    // The email field must hold the account id, because signInWithValvavan below reads the field to
    // complete the login.
    emailEditText.setText(accountId);
    setUIState(UIState.PROGRESS);
    signInWithValvavan();
  }

  @Override
  void onLoginFailure(UpException exception) {
    // Only SessionError codes are handled; any other exception leaves the screen unchanged.
    if (exception instanceof SessionError) {
      SessionError.ErrorCode code = ((SessionError) exception).getErrorCode();
      switch (code) {
        case CREDENTIALS_REJECTED:
          signInError.setText(R.string.onboarding_login_authentication_failure);
          signInError.setVisibility(View.VISIBLE);
          break;
        case CREDENTIALS_MALFORMED:
          // A malformed credential clears the password field; the error text is left as it was.
          passwordEditText.setText("");
          break;
        default:
          break;
      }
      // A supplied credential is deleted through the activity only for the rejected or malformed
      // codes; the null check covers a fragment that is no longer attached.
      if (credential != null && credential.isPresent()) {
        switch (code) {
          case CREDENTIALS_REJECTED:
          case CREDENTIALS_MALFORMED:
            LoginActivity activity = getLoginActivity();
            if (activity != null) {
              activity.deleteCredential(credential.get());
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private void signInWithValvavan() {
    // Trims the email but does not apply normalizeId, unlike the button handler.
    String email = emailEditText.getText().toString().trim();
    String password = passwordEditText.getText().toString();
    completeLogin(ValvavanSession.IdentityProvider.VALVAVAN, email, password);
  }

  @Override
  void setUIState(UIState uiState) {
    // Enablement changes only on a real transition, judged against the inherited uiState before
    // super.setUIState runs. NONE disables the fields without touching button visibility, while
    // IDLE and PROGRESS also refresh it.
    if (uiState != this.uiState) {
      switch (uiState) {
        case IDLE:
          emailEditText.setEnabled(true);
          passwordEditText.setEnabled(true);
          onInputChanged();
          break;
        case PROGRESS:
          emailEditText.setEnabled(false);
          passwordEditText.setEnabled(false);
          onInputChanged();
          break;
        case NONE:
          emailEditText.setEnabled(false);
          passwordEditText.setEnabled(false);
          break;
        default:
          break;
      }
    }
    super.setUIState(uiState);
  }

  private boolean shouldAutoSignIn() {
    // The preference alone is not enough; there must also be a signed-in account whose stored
    // token can be reused.
    return settings.isAutoSignInEnabled() && settings.isSignedIn();
  }

  @Override
  protected boolean isSecureScreen() {
    return true;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // getView is null before the view is created and after it is destroyed.
    if (getView() != null) {
      getView().requestLayout();
    }
  }

  @Override
  void onInputChanged() {
    if (LoginUtils.isValidEmail(emailEditText) && hasPassword(passwordEditText)) {
      signInButton.setVisibility(View.VISIBLE);
      forgotPasswordButton.setVisibility(View.GONE);
    } else {
      signInButton.setVisibility(View.INVISIBLE);
      forgotPasswordButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads the field text as typed, so any non-empty password counts.
   */
  private static boolean hasPassword(TextInputEditText editText) {
    return !TextUtils.isEmpty(editText.getText());
  }
}
