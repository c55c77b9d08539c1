/*
 * Tells the user either that no account was found or that one already exists, chosen by the
 * alreadyExists flag. The already-exists variant offers only sign-in, which replaces this screen
 * with WelcomeBackFragment. The other variant offers a retry that goes back and a sign-up that
 * restarts the sign-up flow.
 */
package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Fragment displayed when an account does not exist or already exists
 */
public class NoAccountFragment extends AuthNavigationFragment {

  private UpTextView signInButton;
  private UpTextView signUpButton;
  /**
   * The flag is also kept in the arguments bundle, because a fragment recreated by the system gets
   * its arguments back but not its plain fields.
   */
  private static final String ARG_ALREADY_EXISTS = "already_exists";

  /**
   * Set by newInstance and restored from the arguments. True shows the already-exists variant, false the no-account variant.
   */
  private boolean alreadyExists = false;

  public static NoAccountFragment newInstance(boolean alreadyExists) {
    NoAccountFragment fragment = new NoAccountFragment();
    fragment.alreadyExists = alreadyExists;
    Bundle args = new Bundle();
    args.putBoolean(ARG_ALREADY_EXISTS, alreadyExists);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Restores the flag after recreation; a missing key falls back to the no-account variant.
      alreadyExists = getArguments().getBoolean(ARG_ALREADY_EXISTS, false);
    }
    LoginAnalytics.viewPasswordCapture();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.signup_no_account, null);
    UpTextView title = (UpTextView) view.findViewById(R.id.pageMessage);
    title.setText(alreadyExists? R.string.onboarding_account_already_exist : R.string.onboarding_sign_in_no_account);
    signInButton = (UpTextView) view.findViewById(R.id.emailSignInButton);
    signUpButton = (UpTextView) view.findViewById(R.id.buttonSignUp);

    if (alreadyExists) {
      signInButton.setText(R.string.onboarding_sign_in);
      signInButton.setOnClickListener(
          v -> {
            LoginActivity activity = getLoginActivity();
            // Popping first removes this screen, so going back from WelcomeBackFragment skips it.
            activity.popBackStack();
            activity.showFragment(WelcomeBackFragment.newInstance(), true);
          });
      signUpButton.setVisibility(View.GONE);
    } else {
      signInButton.setText(R.string.login_try_again_text);
      signInButton.setOnClickListener(
          v -> goBack());

      signUpButton.setText(R.string.onboarding_sign_up);
      signUpButton.setOnClickListener(v -> startSignUp());
    }
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    hideBackArrow();
  }

  private void goBack() {
    // Delegates to the activity's back handling, so "try again" behaves like the system back
    // button.
    getActivity().onBackPressed();
  }

  private void startSignUp() {
    LoginActivity activity = getLoginActivity();
    // Same pop-then-navigate order as the sign-in path, so this screen is gone before sign-up
    // restarts.
    activity.popBackStack();
    activity.restartSignUp();
  }
}
