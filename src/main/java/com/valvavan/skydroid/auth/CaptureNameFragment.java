/*
 * Runs the sign-up step that collects a first and last name. onInputChanged shows the continue
 * button only while both fields hold text, and that visibility is the gate for moving on. Pressing
 * Done in the first-name field validates it and moves focus to the last-name field. Pressing Done
 * in the last-name field hides the keyboard and validates both fields, and it continues only if
 * the button is visible. continueToEmail writes both names into the activity's SignUpUserInfo and
 * pushes CaptureEmailFragment, logging analytics on entry and on completion.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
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

import valvavan.SignUpUserInfo;

public class CaptureNameFragment extends AuthNavigationFragment {

  private static final String TAG = "CaptureNameFragment";

  private AuthTextInputLayout firstNameLayout, lastNameLayout;
  private UpTextInputEditText firstNameInput, lastNameInput;
  private UpTextView continueButton;

  public static CaptureNameFragment newInstance() {
    return new CaptureNameFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LoginAnalytics.viewNameCapture();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflating with a null root leaves the view unattached, so the caller decides where it is
    // placed.
    View view = inflater.inflate(R.layout.signup_capture_name, null);

    this.firstNameLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditFirstName);
    this.firstNameInput = (UpTextInputEditText) view.findViewById(R.id.layoutEditFirstName_editText);
    this.firstNameInput.setHint(R.string.onboarding_placeholder_first_name);
    // The flags ask for plain text with each word capitalized and no keyboard suggestions.
    this.firstNameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
          InputType.TYPE_TEXT_FLAG_CAP_WORDS |
          InputType.TYPE_CLASS_TEXT);
    this.lastNameLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditLastName);
    this.lastNameInput = (UpTextInputEditText) view.findViewById(R.id.layoutEditLastName_editText);
    this.lastNameInput.setHint(R.string.onboarding_placeholder_last_name);
    this.lastNameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
        InputType.TYPE_TEXT_FLAG_CAP_WORDS |
        InputType.TYPE_CLASS_TEXT);
    this.continueButton = (UpTextView) view.findViewById(R.id.emailSignInButton);

    // Done on the first name shows or clears its error, but focus moves on either way. Returning
    // true consumes the action.
    this.firstNameInput.setOnEditorActionListener((inputView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        validateFirstName();
        lastNameInput.requestFocus();
        return true;
      }
      return false;
    });
    this.lastNameInput.setOnEditorActionListener((inputView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(inputView);

        validateFirstName();
        validateLastName();

        // The button is visible only when both fields are non-empty, so Done with an empty field
        // shows the errors and stays on this screen.
        if (continueButton.getVisibility() == View.VISIBLE) {
          lastNameInput.clearFocus();
          continueButton.requestFocus();
          continueToEmail();
        }
        return true;
      }
      return false;
    });

    this.continueButton.setText(R.string.continue_text);
    // The button starts INVISIBLE, which keeps its layout space, and appears once onInputChanged
    // sees both fields filled.
    this.continueButton.setVisibility(View.INVISIBLE);
    this.continueButton.setOnClickListener(v -> continueToEmail());

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    watchEditText(this.firstNameInput);
    watchEditText(this.lastNameInput);
  }

  private void continueToEmail() {
    LoginAnalytics.completeNameCapture();
    LoginActivity loginActivity = getLoginActivity();
    SignUpUserInfo signUpUserInfo = loginActivity.getSignUpUserInfo();
    // Both names are read at the moment of continuing, so edits made after an earlier Done are
    // still picked up.
    signUpUserInfo.setName(this.firstNameInput.getText().toString(), this.lastNameInput.getText().toString());
    // The cast gives the null argument the Credential type, so the call resolves to a parameter of
    // that type.
    loginActivity.showFragment(CaptureEmailFragment.createWithCredential((Credential) null), true);
  }

  /**
   * The error is set when the field is empty and cleared otherwise, so each call replaces any
   * earlier message.
   */
  private void validateFirstName() {
    if (isFirstNameFilled()) {
      this.firstNameLayout.setError(null);
    } else {
      this.firstNameLayout.setError(getResources().getString(R.string.onboarding_invalid_first_name));
    }
  }

  private void validateLastName() {
    if (isLastNameFilled()) {
      this.lastNameLayout.setError(null);
    } else {
      this.lastNameLayout.setError(getResources().getString(R.string.onboarding_invalid_last_name));
    }
  }

  private boolean isFirstNameFilled() {
    // TextUtils.isEmpty is true only for null or zero length, so a single space counts as filled.
    return !TextUtils.isEmpty(this.firstNameInput.getText());
  }

  private boolean isLastNameFilled() {
    return !TextUtils.isEmpty(this.lastNameInput.getText());
  }

  @Override
  protected void onInputChanged() {
    // Both fields must be non-empty. For example, "Ann" with an empty last name keeps the button
    // invisible.
    if (isFirstNameFilled() && isLastNameFilled()) {
      this.continueButton.setVisibility(View.VISIBLE);
    } else {
      this.continueButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected boolean isSecureScreen() {
    return true;
  }
}
