package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.util.UpLog;

import valvavan.ValvavanSession;
import valvavan.core.UpException;

/**
 * Base class for fragments that navigate a sign up or login flow.
 * <p>
 * Each sub-class is responsible for processing some user input, performing some
 * minimal validation, then showing a progress or completed screen, or proceeding
 * to the next capture screen as required.
 */
public abstract class AuthNavigationFragment extends AbstractAuthNavigationFragment {

  private static final String TAG = "AuthNavigationFragment";

  protected LoaderView loaderView;
  protected UIState uiState = UIState.NONE;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // FLAG_SECURE is set on the host window, which every fragment in the activity shares. onDestroyView() must
    // clear it again.
    if (isSecureScreen()) {
      // deny screenshots by setting FLAG_SECURE. This also prevents making screen recordings
      getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }

    View view = createContentView(inflater, container, savedInstanceState);

    // May be null if the layout has no loaderView; setUIState checks for that.
    loaderView = (LoaderView) view.findViewById(R.id.loaderView);

    return view;
  }

  /**
   * Override this method to inflate, initialize, and return the main view to be displayed.
   */
  abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState);

  protected boolean isSecureScreen() {
    return false;
  }

  /**
   * Called when sign up succeeds.
   */
  @Override
  void onLoginSuccess(
      SkydroidValvavan skydroidValvavan, ValvavanSession.IdentityProvider identityProvider, String username) {
    UpLog.debug(TAG, "onLoginSuccess, identityProvider [" + identityProvider + "], username [" + username + "]");

    // No password is passed, so an VALVAVAN credential saved from here has a null password.
    completeLogin(identityProvider, username, null);
  }

  @Override
  void onLoginFailure(UpException err) {
    UpLog.debug(TAG, "failure : " + err);
  }

  @Override
  void setUIState(UIState uiState) {
    UpLog.debug(TAG, "setUIState : " + uiState);
    // Repeating the current state is a no-op, so the loader visibility is only touched on a real
    // change.
    if (this.uiState == uiState) {
      return;
    }
    // Only PROGRESS shows the loader; IDLE and NONE both hide it.
    boolean showLoader = (uiState == UIState.PROGRESS);
    if (loaderView != null) {
      loaderView.setVisibility(showLoader ? View.VISIBLE : View.INVISIBLE);
    }
    this.uiState = uiState;
  }

  @Override
  void onInputChanged() {

  }

  @Override
  void showErrorMessage(String errorMessage) {
    UpLog.debug(TAG, "setErrorMessage : " + errorMessage);
  }

  @Override
  void onCancelLogin() {
    UpLog.debug(TAG, "onCancelLogin");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    if (isSecureScreen()) {
      // clear FLAG_SECURE again
      getActivity().getWindow().setFlags(0,
          WindowManager.LayoutParams.FLAG_SECURE);
    }
  }
}
