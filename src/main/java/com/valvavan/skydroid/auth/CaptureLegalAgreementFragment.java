/*
 * Shows the legal agreement with a single agree button. Agreeing records analytics and moves on to
 * CapturePromotionalCodeFragment through LoginActivity.showFragment. The screen is marked secure,
 * so the window blocks screenshots while the view exists.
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

public class CaptureLegalAgreementFragment extends AuthNavigationFragment {

  private static final String TAG = "CaptureLegalAgreementFragment";

  private UpTextView agreeButton;


  /**
   * Creates a new instance of CaptureLegalAgreementFragment.
   */
  public static CaptureLegalAgreementFragment newInstance() {
    CaptureLegalAgreementFragment fragment = new CaptureLegalAgreementFragment();
    return fragment;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    LoginAnalytics.viewLegal();
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.signup_capture_legal_agreement, null);  // No root ViewGroup

    // The agree button reuses the emailSignInButton id from the layout, and its label is set here
    // rather than taken from the layout.
    agreeButton = (UpTextView) view.findViewById(R.id.emailSignInButton);

    // listen for clicks
    agreeButton.setText(R.string.onboarding_agree);
    agreeButton.setOnClickListener((clickedView) -> onAgree());

    return view;
  }

  /**
   * Agreed to the legal agreement, proceed to CapturePromotionalCodeFragment.
   */
  private void onAgree() {
    LoginAnalytics.completeLegal();

    getLoginActivity().showFragment(CapturePromotionalCodeFragment.newInstance(), true);
  }

  @Override
  protected boolean isSecureScreen() {
    // The base class sets FLAG_SECURE in onCreateView and clears it again in onDestroyView when
    // this returns true.
    return true;
  }
}
