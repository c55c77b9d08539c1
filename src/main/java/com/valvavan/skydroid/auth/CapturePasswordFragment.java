/*
 * Runs the password step of sign-up. Continue appears once the field is non-empty, and submitting
 * sends the text and the email from SignUpUserInfo to SkydroidValvavan.validatePassword with a
 * single reused callback. The callback holds the fragment weakly and moves every result onto the
 * UI thread through UiThreadHelper. Rejections become field errors and hide the button. ACCEPTED,
 * and also a SessionError from the validation call itself, go to proceedWithPassword, which stores
 * the password and calls signUp on the activity.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextInputEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.UpLog;

import java.lang.ref.WeakReference;

import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.core.SessionError;

/**
 * Sign-up step for the password. The entered text is checked through
 * SkydroidValvavan.validatePassword against the activity's gateway. Only then is it stored and
 * sign-up started.
 */
public class CapturePasswordFragment extends AuthNavigationFragment {

  private static final String TAG = "CapturePasswordFragment";

  private AuthTextInputLayout passwordLayout;
  private UpTextInputEditText passwordInput;
  private UpTextView continueButton;

  /**
   * One callback instance serves every submit for this fragment, and through its weak reference it
   * does not keep the fragment alive while a validation is pending.
   */
  private final ValvavanSession.ValidationPasswordCallback validationCallback = new ValidationPasswordCallback(this);

  public static CapturePasswordFragment newInstance() {
    return new CapturePasswordFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LoginAnalytics.viewPasswordCapture();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.signup_capture_password, null);

    this.passwordLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditPassword);
    this.passwordInput = (UpTextInputEditText) view.findViewById(R.id.layoutEditPassword_editText);
    this.passwordInput.setHint(R.string.onboarding_placeholder_password);
    this.continueButton = (UpTextView) view.findViewById(R.id.emailSignInButton);

    this.passwordInput.setOnEditorActionListener((inputView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(inputView);

        // Submitting from the keyboard needs the same visible button as a tap, so an empty field
        // never reaches validation.
        if (continueButton.getVisibility() == View.VISIBLE) {
          passwordInput.clearFocus();
          continueButton.requestFocus();
          submitPassword();
        }
        return true;
      }
      return false;
    });

    this.continueButton.setText(R.string.continue_text);
    this.continueButton.setVisibility(View.INVISIBLE);
    this.continueButton.setOnClickListener(v -> submitPassword());
    // Fills the inherited loaderView field from this layout.
    this.loaderView = (LoaderView) view.findViewById(R.id.loaderView);

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    watchEditText(this.passwordInput);
  }

  private void submitPassword() {
    LoginActivity loginActivity = getLoginActivity();
    // The email already held in SignUpUserInfo travels with the password, so validation can take
    // both into account.
    validatePasswordWith(loginActivity.getGateway(), this.passwordLayout, this.passwordInput,
        loginActivity.getSignUpUserInfo().getEmail());
  }

  private void proceedWithPassword() {
    LoginAnalytics.completePasswordCapture();
    LoginActivity loginActivity = getLoginActivity();
    SignUpUserInfo signUpUserInfo = loginActivity.getSignUpUserInfo();
    // The password enters SignUpUserInfo only here, after a validation outcome, never on typing.
    signUpUserInfo.setPassword(this.passwordInput.getText().toString());

    loginActivity.signUp();
  }

  @Override
  void onInputChanged() {
    if (isPasswordFilled(this.passwordInput)) {
      this.continueButton.setVisibility(View.VISIBLE);
    } else {
      this.continueButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * The text is read through LoginUtils.getEmailText and checked for emptiness only. Length and
   * content rules are left to validatePassword.
   */
  private static boolean isPasswordFilled(TextInputEditText editText) {
    return !TextUtils.isEmpty(LoginUtils.getEmailText(editText));
  }

  @Override
  void setUIState(UIState state) {
    // View updates run only when the state actually changes, but super.setUIState is reached on
    // every call.
    if (state != this.uiState) {
      switch (state) {
        case IDLE:
          this.passwordInput.setEnabled(true);
          // PROGRESS reruns onInputChanged as well, so visibility still follows the field text
          // while the field and button are disabled.
          onInputChanged();
          this.continueButton.setEnabled(true);
          break;
        case PROGRESS:
          this.passwordInput.setEnabled(false);
          onInputChanged();
          this.continueButton.setEnabled(false);
          break;
        case NONE:
          // NONE disables only the field and leaves the continue button as it was.
          this.passwordInput.setEnabled(false);
          break;
        default:
          break;
      }
    }
    super.setUIState(state);
  }

  @Override
  void showErrorMessage(String message) {
    this.passwordLayout.setError(message);
  }

  private void validatePasswordWith(UpGateway gateway, AuthTextInputLayout layout,
                                    TextInputEditText editText, final String email) {
    // Any earlier error is cleared before the request, so an old message does not stay while the
    // new result is pending.
    layout.setError(null);
    SkydroidValvavan.validatePassword(gateway, email,
        LoginUtils.getEmailText(editText), validationCallback);
  }

  @Override
  protected boolean isSecureScreen() {
    return true;
  }

  /**
   * The class is static, so it has no hidden reference to the outer fragment. The only link is
   * fragmentRef.
   */
  private static class ValidationPasswordCallback implements ValvavanSession.ValidationPasswordCallback {

    private final WeakReference<CapturePasswordFragment> fragmentRef;

    ValidationPasswordCallback(CapturePasswordFragment fragment) {
      fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onValidationResult(ValvavanSession.PasswordValidationResult result) {
      // Logged on whatever thread delivers the result, before the hop to the UI thread.
      UpLog.debug(TAG, "onPasswordValidationResult [" + result + "]");
      UiThreadHelper.getInstance().runOnUiThread(() -> {
        // If the fragment has already been collected or detached, the result is dropped.
        if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
          CapturePasswordFragment fragment = fragmentRef.get();
          // The default branch covers ACCEPTED and any other value, which leave the current error
          // untouched. For example, REJECTED_TOO_SHORT sets the too-short message.
          switch (result) {
            case REJECTED_TOO_SHORT:
              fragment.passwordLayout.setError(fragment.getResources().getString(R.string.onboarding_invalid_password_too_short));
              break;
            case REJECTED_TOO_LONG:
              fragment.passwordLayout.setError(fragment.getResources().getString(R.string.onboarding_invalid_password_too_long));
              break;
            case REJECTED_ALL_DIGITS:
              fragment.passwordLayout.setError(fragment.getResources().getString(R.string.onboarding_invalid_password_no_letter));
              break;
            case REJECTED_BLACKLISTED:
              fragment.passwordLayout.setError(fragment.getResources().getString(R.string.onboarding_invalid_password_blacklisted));
              break;
            default:
              break;
          }
          if (result == ValvavanSession.PasswordValidationResult.ACCEPTED) {
            fragment.continueButton.setVisibility(View.VISIBLE);
            fragment.proceedWithPassword();
          } else {
            // Every non-accepted result hides the button, and it returns only when onInputChanged
            // runs again.
            fragment.continueButton.setVisibility(View.INVISIBLE);
          }
        }
      });
    }

    @Override
    public void onValidationFailed(SessionError error) {
      UpLog.warn(TAG, "onPasswordValidationFailed [" + error + "]");
      UiThreadHelper.getInstance().runOnUiThread(() -> {
        if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
          CapturePasswordFragment fragment = fragmentRef.get();
          // When the validation call itself fails, the password is treated like ACCEPTED: the
          // button is shown, the password is stored and sign-up starts.
          fragment.continueButton.setVisibility(View.VISIBLE);
          fragment.proceedWithPassword();
        }
      });
    }
  }
}
