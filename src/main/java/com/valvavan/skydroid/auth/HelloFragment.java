/*
 * Shows the sign-up landing page with email, Google and Facebook buttons. Each button logs the
 * chosen method and stores the matching identity provider on the login activity's sign-up info. It
 * then opens CaptureLegalAgreementFragment, so the later sign-up steps read the provider from that
 * shared object. Whether the Facebook and Google options appear depends on the SDK level and is
 * decided in onViewCreated.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextView;

import valvavan.ValvavanSession;

/**
 * Onboarding screen that requests sign up info
 */

public class HelloFragment extends AuthNavigationFragment {
  private static final String TAG = "HelloFragment";

  private UpTextView titleView;
  private UpTextView emailButton;
  private UpTextView facebookButton;
  private UpTextView googleButton;
  private FrameLayout socialLayout;
  private FrameLayout facebookLayout;
  private UpTextView orText;

  public static HelloFragment newInstance() {
    return new HelloFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Logs the sign-up view once per fragment creation, not on each view rebuild.
    LoginAnalytics.viewSignUp();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View content = inflater.inflate(R.layout.onboarding_landing_screen, null);
    titleView = (UpTextView) content.findViewById(R.id.page_title);
    titleView.setText(R.string.onboarding_welcome);

    facebookButton = (UpTextView) content.findViewById(R.id.facebookButton);
    facebookButton.setText(R.string.onboarding_sign_up_Facebook);
    // Runs while the content view is built, so the Facebook callback is registered with the
    // activity as soon as the screen exists; getLoginActivity must already return the attached
    // activity here.
    setupFacebookButton();

    googleButton = (UpTextView) content.findViewById(R.id.googleSignInButton);
    googleButton.setText(R.string.onboarding_sign_up_Google);
    googleButton.setOnClickListener(
        v -> {
          LoginAnalytics.chooseSignUpMethod("Google");
          LoginActivity activity = getLoginActivity();
          activity.getSignUpUserInfo().setIdentityProvider(ValvavanSession.IdentityProvider.GOOGLE);
          // All three provider buttons end on the same legal agreement screen; only the stored
          // provider differs.
          activity.showFragment(CaptureLegalAgreementFragment.newInstance(), true);
        });

    emailButton = (UpTextView) content.findViewById(R.id.emailSignInButton);
    emailButton.setText(R.string.onboarding_sign_up_Email);
    emailButton.setOnClickListener(
        v -> {
          LoginAnalytics.chooseSignUpMethod("Email");
          LoginActivity activity = getLoginActivity();
          activity.getSignUpUserInfo().setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
          activity.showFragment(CaptureLegalAgreementFragment.newInstance(), true);
        });

    socialLayout = (FrameLayout) content.findViewById(R.id.facebookGoogleLayout);
    facebookLayout = (FrameLayout) content.findViewById(R.id.facebookButtonLayout);
    orText = (UpTextView) content.findViewById(R.id.or);

    return content;
  }

  private void setupFacebookButton() {
    LoginActivity activity = getLoginActivity();
    activity.registerFacebookCallback(true);
    facebookButton.setOnClickListener(
        v -> {
          LoginAnalytics.chooseSignUpMethod("FB");
          LoginActivity loginActivity = getLoginActivity();
          loginActivity.getSignUpUserInfo().setIdentityProvider(ValvavanSession.IdentityProvider.FACEBOOK);
          loginActivity.showFragment(CaptureLegalAgreementFragment.newInstance(), true);
        });
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    hideBackArrow();
    // Runs after createContentView has assigned the layouts it changes.
    updateSocialVisibility();
  }

  private void updateSocialVisibility() {
    // As LoginUtils defines them, all three flags test the same SDK level. The social row, the
    // Facebook button and the "or" divider are therefore either all shown or all hidden.
    if (!LoginUtils.SUPPORTS_MATERIAL) {
      socialLayout.setVisibility(View.GONE);
      facebookLayout.setVisibility(View.GONE);
      orText.setVisibility(View.GONE);
    } else {
      socialLayout.setVisibility(
          LoginUtils.IS_LOLLIPOP_OR_LATER
              ? View.VISIBLE : View.GONE);
      facebookLayout.setVisibility(
          LoginUtils.IS_LOLLIPOP_FEATURE
              ? View.VISIBLE : View.GONE);
      orText.setVisibility(View.VISIBLE);
    }
  }
}
