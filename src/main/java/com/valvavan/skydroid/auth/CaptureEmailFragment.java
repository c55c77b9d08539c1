/*
 * Collects the sign-up email address. The continue button is visible only while the field holds a
 * valid email, and submitting stores the text in the activity's sign-up info before moving on to
 * CapturePasswordFragment. The base class calls createContentView from onCreateView, and
 * onViewCreated then attaches the shared text watcher that drives onInputChanged. The screen
 * reports itself as secure, so the window blocks screenshots while this view exists.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.google.android.gms.auth.api.credentials.Credential;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextInputEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

/**
 * Fragment used to capture email addresses for signup or login workflows.
 */
public class CaptureEmailFragment extends AuthNavigationFragment {

  private static final String TAG = "CaptureEmailFragment";

  private UpTextInputEditText emailField;
  private UpTextView continueButton;
  private AuthTextInputLayout emailLayout;

  /**
   * Creates a new instance of CaptureEmailFragment.
   */
  public static CaptureEmailFragment createWithCredential(@Nullable Credential credential) {
    CaptureEmailFragment fragment = new CaptureEmailFragment();
    return fragment;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Runs after the base class has registered its back-press listener with LoginActivity.
    LoginAnalytics.viewEmailCapture();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.signup_capture_email, null);  // No root ViewGroup

    // retrieve UI components
    emailLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditEmailAddress);
    emailField = (UpTextInputEditText) view.findViewById(R.id.layoutEditEmailAddress_editText);
    emailField.setHint(R.string.onboarding_placeholder_email_address);
    continueButton = (UpTextView) view.findViewById(R.id.emailSignInButton);

    // On the Done key, the keyboard is hidden and any email error is shown. The email is submitted
    // only if the continue button is visible, which means the latest text passed validation.
    // Returning true consumes Done, and any other action returns false so it gets default
    // handling.
    emailField.setOnEditorActionListener((editorView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(editorView);
        LoginUtils.showEmailError(getResources(), emailLayout, emailField);
        if (continueButton.getVisibility() == View.VISIBLE) {
          emailField.clearFocus();
          continueButton.requestFocus();
          submitEmail();
        }
        return true;
      }
      return false;
    });

    // the continue button is only shown when the email
    // address can be submitted.
    continueButton.setText(R.string.continue_text);
    // Starts hidden because no text has been validated yet. onInputChanged shows the button once
    // the field holds a valid address.
    continueButton.setVisibility(View.INVISIBLE);
    continueButton.setOnClickListener((clickedView) -> submitEmail());

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must come after super.onViewCreated, because that call creates the watcher that
    // watchEditText attaches.
    watchEditText(emailField);
  }

  /**
   * Submits email address. Proceeds to the CapturePasswordFragment.
   */
  private void submitEmail() {
    LoginAnalytics.completeEmailCapture();

    LoginActivity activity = getLoginActivity();
    // Stores the raw field text with no trimming or further check. The visible continue button is
    // the only gate before this point.
    activity.getSignUpUserInfo().setEmail(emailField.getText().toString());

    activity.showFragment(CapturePasswordFragment.newInstance(), true);
  }

  @Override
  protected void onInputChanged() {
    if (LoginUtils.isValidEmail(emailField)) {
      continueButton.setVisibility(View.VISIBLE);
    } else {
      continueButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected boolean isSecureScreen() {
    // email address a little bit sensitive information
    return true;
  }
}
