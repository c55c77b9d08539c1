/*
 * Shows the sign-in landing screen with Facebook, Google and email buttons; each logs the chosen
 * method to analytics before handing off to the login activity. onCreate records the screen view
 * and tells the activity it is shown. createContentView binds views and click handlers, and
 * onViewCreated hides the back arrow and decides which social rows appear. UI state changes enable
 * the three buttons only when idle, and the error text shows only when non-empty.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.auth.api.credentials.Credential;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Fragment for initial sign in screen letting the user choose their login method (Facebook, Google, Email)
 */
public class WelcomeBackFragment extends AuthNavigationFragment {
  private static final String TAG = "WelcomeBackFragment";

  private UpTextView pageTitle;
  private UpTextView facebookButton;
  private UpTextView googleSignInButton;
  private UpTextView emailSignInButton;
  private FrameLayout facebookGoogleLayout;
  private FrameLayout facebookButtonLayout;
  private UpTextView orText;
  private UpTextView errorText;

  public static WelcomeBackFragment newInstance() {
    return new WelcomeBackFragment();
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LoginAnalytics.viewSignIn();
    // Calls into the login activity from onCreate, so the fragment must already be attached to it.
    getLoginActivity().onWelcomeBackShown();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
    // Inflated with a null parent, so the root's layout params are not resolved against the
    // container.
    View view = inflater.inflate(R.layout.onboarding_landing_screen, null);
    pageTitle = (UpTextView) view.findViewById(R.id.page_title);
    pageTitle.setText(R.string.onboarding_welcome_back);
    facebookButton = (UpTextView) view.findViewById(R.id.facebookButton);
    facebookButton.setText(R.string.onboarding_sign_in_Facebook);
    // Registers the Facebook callback as soon as the button is bound, before any tap.
    setupFacebookButton();
    googleSignInButton = (UpTextView) view.findViewById(R.id.googleSignInButton);
    googleSignInButton.setText(R.string.onboarding_sign_in_Google);
    googleSignInButton.setOnClickListener(v -> {
      LoginAnalytics.chooseSignInMethod("Google");
      getLoginActivity().startGoogleSignIn(false);
    });
    emailSignInButton = (UpTextView) view.findViewById(R.id.emailSignInButton);
    emailSignInButton.setText(R.string.onboarding_sign_in_Email);
    emailSignInButton.setOnClickListener(v -> {
      LoginAnalytics.chooseSignInMethod("Email");
      // Passes null typed as a Credential, so email login starts without a saved credential.
      getLoginActivity().showFragment(EmailLoginFragment.newInstance((Credential) null), true);
    });
    facebookGoogleLayout = (FrameLayout) view.findViewById(R.id.facebookGoogleLayout);
    facebookButtonLayout = (FrameLayout) view.findViewById(R.id.facebookButtonLayout);
    orText = (UpTextView) view.findViewById(R.id.or);
    errorText = (UpTextView) view.findViewById(R.id.error);
    return view;
  }

  private void setupFacebookButton() {
    getLoginActivity().registerFacebookCallback(false);
    facebookButton.setOnClickListener(view -> {
      LoginAnalytics.chooseSignInMethod("FB");
      getLoginActivity().loginWithFacebook();
    });
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    hideBackArrow();
    updateSocialLayout();
  }

  private void updateSocialLayout() {
    // Without material support, both social rows and the "or" divider are hidden and the version
    // checks below are skipped.
    if (!LoginUtils.SUPPORTS_MATERIAL) {
      facebookGoogleLayout.setVisibility(View.GONE);
      facebookButtonLayout.setVisibility(View.GONE);
      orText.setVisibility(View.GONE);
      return;
    }
    // The combined row and the separate Facebook row each follow their own flag, so either can
    // show alone.
    facebookGoogleLayout.setVisibility(LoginUtils.IS_LOLLIPOP_OR_LATER ? View.VISIBLE : View.GONE);
    facebookButtonLayout.setVisibility(LoginUtils.IS_LOLLIPOP_FEATURE ? View.VISIBLE : View.GONE);
    orText.setVisibility(View.VISIBLE);
  }

  @Override
  void setUIState(UIState state) {
    // Compares against the stored uiState before calling super; for example, moving from IDLE to
    // any other state disables all three buttons, and moving back to IDLE enables them.
    if (state != uiState) {
      boolean enable = state == UIState.IDLE;
      emailSignInButton.setEnabled(enable);
      facebookButton.setEnabled(enable);
      googleSignInButton.setEnabled(enable);
    }
    super.setUIState(state);
  }

  @Override
  void showErrorMessage(String error) {
    // A null or empty message hides the view; the text is set either way.
    errorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
    errorText.setText(error);
  }
}
