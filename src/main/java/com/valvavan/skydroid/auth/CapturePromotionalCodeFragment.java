/*
 * Runs the optional promo-code step of sign-up. An empty field shows the skip button, and any text
 * swaps it for continue. Continue or Done starts ReferralCodeValidityCheckTask on the
 * SkydroidExecutors executor, which requests the gateway's validation URL and returns only the
 * HTTP status. Status 200 passes the code on, and any other status shows an error and toast.
 * proceedWithCode stores the code, or null when skipped, then branches on the identity provider in
 * SignUpUserInfo, and the PROGRESS state disables both buttons while a check runs.
 */
package com.valvavan.skydroid.auth;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextInputEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;

public class CapturePromotionalCodeFragment extends AuthNavigationFragment {

  private static final String TAG = "CapturePromotionalCodeFragment";

  /**
   * Appended to the base URL of the login screen's gateway. The encoded code is appended as the
   * query value.
   */
  private static final String VALIDATION_URL = "accounts/promotions/code?code=";

  private AuthTextInputLayout codeLayout;
  private UpTextInputEditText codeInput;
  private UpTextView continueButton, skipButton;

  public static CapturePromotionalCodeFragment newInstance() {
    return new CapturePromotionalCodeFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LoginAnalytics.viewPromoCapture();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.signup_capture_promotional_code, null);

    this.codeLayout = (AuthTextInputLayout) view.findViewById(R.id.layoutEditPromotionalCode);
    this.codeInput = (UpTextInputEditText) view.findViewById(R.id.layoutEditPromotionalCode_editText);
    // Requests capital letters as the user types. The code is sent exactly as entered.
    this.codeInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
    this.codeInput.setHint(R.string.onboarding_placeholder_promotional_code);
    this.continueButton = (UpTextView) view.findViewById(R.id.emailSignInButton);
    this.skipButton = (UpTextView) view.findViewById(R.id.buttonContinueWithoutCode);

    this.codeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Any edit clears the previous validation error before the change is applied.
        CapturePromotionalCodeFragment.this.codeLayout.setError(null);
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    this.codeInput.setOnEditorActionListener((inputView, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(inputView);
        if (continueButton.getVisibility() == View.VISIBLE) {
          codeInput.clearFocus();
          continueButton.requestFocus();
          checkReferralCode();
        }
        return true;
      }
      return false;
    });

    this.continueButton.setText(R.string.continue_text);
    // Continue starts GONE, and onInputChanged shows exactly one of continue and skip.
    this.continueButton.setVisibility(View.GONE);
    this.continueButton.setOnClickListener(v -> checkReferralCode());
    this.skipButton.setOnClickListener(v -> skipReferralCode());

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    watchEditText(this.codeInput);
  }

  private void checkReferralCode() {
    // A new task is built for each check, since an AsyncTask instance can be executed only once.
    // The code is captured at that moment.
    new ReferralCodeValidityCheckTask(this.codeInput.getText().toString()).executeOnExecutor(SkydroidExecutors.getExecutor());
  }

  private void skipReferralCode() {
    // Null marks the absence of a code for both the analytics flag and SignUpUserInfo.
    proceedWithCode(null);
  }

  private boolean hasReferralCode() {
    // Any single character counts, including a space.
    return this.codeInput.getText().toString().length() >= 1;
  }

  @Override
  void onInputChanged() {
    if (hasReferralCode()) {
      this.continueButton.setVisibility(View.VISIBLE);
      this.skipButton.setVisibility(View.GONE);
    } else {
      this.continueButton.setVisibility(View.GONE);
      this.skipButton.setVisibility(View.VISIBLE);
    }
  }

  private class ReferralCodeValidityCheckTask extends AsyncTask<Void, Void, Integer> {

    private String code;
    // Read on the main thread when the check starts.
    private final String baseUrl = getLoginActivity().getGateway().getBaseUrl();

    public ReferralCodeValidityCheckTask(String code) {
      this.code = code;
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before doInBackground, disabling both buttons for the duration of
      // the request.
      setUIState(UIState.PROGRESS);
    }


    @Override
    protected Integer doInBackground(Void... params) {
      try {
        // URLEncoder encodes for form data, so a code typed as "AB 12" is sent as "AB+12".
        URL url = new URL(baseUrl + VALIDATION_URL + URLEncoder.encode(this.code, "UTF-8"));
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        try {
          // getResponseCode performs the request, a GET by default, and only the status is used.
          // No body is read.
          return httpConnection.getResponseCode();
        } finally {
          // The connection is disconnected in finally, even when getResponseCode throws.
          httpConnection.disconnect();
        }
      } catch (IOException exception) {
        UpLog.warn(TAG, "exception when validating invite code", exception);
        // Malformed URLs and encoding failures are IOException subclasses too, so every such
        // failure reports 500 and ends in the generic try-again toast.
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
      }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
      // Buttons are re-enabled whatever the outcome.
      setUIState(UIState.IDLE);

      FragmentActivity activity = CapturePromotionalCodeFragment.this.getActivity();
      boolean success = responseCode == HttpURLConnection.HTTP_OK;
      // getActivity is null once the fragment is detached, so a late result, or a host that is not
      // LoginActivity, is dropped.
      if (activity instanceof LoginActivity) {
        if (success) {
          CapturePromotionalCodeFragment.this.codeLayout.setError(null);
          proceedWithCode(this.code);
        } else {
          // Invalid invite code
          this.code = null;
          CapturePromotionalCodeFragment.this.codeLayout.setError(getResources().getString(R.string.login_enter_valid_code));
          CapturePromotionalCodeFragment.this.continueButton.setVisibility(View.GONE);
          CapturePromotionalCodeFragment.this.skipButton.setVisibility(View.VISIBLE);
          // Status 400 gets the invalid-code toast, and every other status, including the 500 from
          // an exception, gets try again.
          if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            Toast.makeText(getContext(), R.string.login_enter_valid_code, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
  }

  private void proceedWithCode(final String code) {
    LoginAnalytics.completePromoCapture(code != null);

    LoginActivity loginActivity = getLoginActivity();
    SignUpUserInfo signUpUserInfo = loginActivity.getSignUpUserInfo();
    signUpUserInfo.setPromo(code);

    ValvavanSession.IdentityProvider provider = signUpUserInfo.getIdentityProvider();
    // A null provider makes this enum switch throw NullPointerException before any case is
    // reached.
    switch (provider) {
      case GOOGLE:
        // The two external providers start their own sign-in flows. VALVAVAN continues to the
        // in-app name step.
        getLoginActivity().startGoogleSignIn(true);
        break;
      case FACEBOOK:
        getLoginActivity().loginWithFacebook();
        break;
      case VALVAVAN:
        getLoginActivity().showFragment(CaptureNameFragment.newInstance(), true);
        break;
      default:
        throw new IllegalArgumentException("Unhandled case of capturing promo code for identity provider " +
            provider);
    }
  }

  @Override
  void setUIState(UIState state) {
    // As in the other steps, button updates happen only on a real state change, and super is
    // always called.
    if (state != this.uiState) {
      switch (state) {
        case IDLE:
          this.continueButton.setEnabled(true);
          this.skipButton.setEnabled(true);
          break;
        case PROGRESS:
          this.continueButton.setEnabled(false);
          this.skipButton.setEnabled(false);
          break;
        default:
          break;
      }
    }
    super.setUIState(state);
  }

  @Override
  void showErrorMessage(String message) {
    this.codeLayout.setError(message);
  }

  @Override
  protected boolean isSecureScreen() {
    return true;
  }
}
