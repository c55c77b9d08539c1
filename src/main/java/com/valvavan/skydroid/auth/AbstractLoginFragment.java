package com.valvavan.skydroid.auth;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.credentials.Credential;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DocumentIntentLauncher;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.core.UpException;

/**
 * Base class for fragments that carry out some part of the sign up or login
 * flow.
 *
 * Generic services used by all fragments involved in user authentication are
 * provided by this class, including dealing with focus and the soft keyboard
 * and picking a custom gateway.
 *
 * @see com.valvavan.skydroid.auth.LoginActivity
 */
public abstract class AbstractLoginFragment extends Fragment {

  private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener =
      new AbstractSkydroidBaseActivity.OnBackPressedListener() {

        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
            // Consumes the back press only while the gateway dialog is showing, closing the dialog
            // instead of navigating.
            if (accountDialog != null && accountDialog.isShowing()) {
                accountDialog.hide();
                return true;
            }
            return false;
      }
  };

  private UpDialogView accountDialog;

  abstract void setUIState(UIState uiState);

  abstract void onLoginSuccess(SkydroidValvavan skydroidValvavan, ValvavanSession.IdentityProvider identityProvider, String username);

  abstract void onLoginFailure(UpException err);

  /**
   * UI states for various phases of the login process.
   */
  enum UIState {
    /** User is working at the idle screen. */
    IDLE,

    /** User is waiting while we perform an operation that takes some time. */
    PROGRESS,

    /**
     * Initial state of AuthNavigationFragment, so the first setUIState call with any other state
     * always applies.
     */
    NONE,
  }

  protected static String normalizeId(String id) {
    return id;
  }

  /**
   * Completes the login processing by saving the credential.
   */
  protected void completeLogin(@Nullable ValvavanSession.IdentityProvider identityProvider,
      String username, @Nullable String password) {
    // The host is read once for the whole method.
    LoginActivity activity = getActivity() == null ? null : getLoginActivity();
    if (activity == null) {
      return;
    }

    username = normalizeId(username);

    Credential credential = null;
    // A null provider leaves credential null, and that null is passed to saveCredential.
    if (identityProvider != null) {
      switch (identityProvider) {
        case VALVAVAN:
          // VALVAVAN credentials are built with the password. GOOGLE and FACEBOOK are built with
          // the provider's https origin instead and carry no password.
          credential = new Credential.Builder(username)
              .setPassword(password).build();
          break;
        case GOOGLE:
          credential = new Credential.Builder(username)
              .setAccountType("https://" + "accounts.google.com")
              .build();
          break;
        case FACEBOOK:
          credential = new Credential.Builder(username)
              .setAccountType("https://" + "www.facebook.com")
              .build();
          break;
        default:
          // Any provider added to the enum must get its own case, or a successful login throws
          // here.
          throw new IllegalArgumentException("Unhandled case of login success for unknown identity provider " +
                  identityProvider);
      }
    }

    activity.saveCredential(credential);
  }

  /**
   * Returns a typed reference to the LoginActivity that is our parent.
   */
  public LoginActivity getLoginActivity() {
    FragmentActivity activity = getActivity();
    // A null host also fails the instanceof test, so this throws rather than returning null.
    if (!(activity instanceof LoginActivity)) {
      throw new IllegalStateException("Login fragment is used within non-login activity: " + activity);
    }
    return (LoginActivity) activity;
  }

  @Override
  public void onPause() {
    super.onPause();

    KeyboardHelper.hideKeyboard(getView());
  }

  @Override
  public void onResume() {
    super.onResume();

    KeyboardHelper.hideKeyboard(getView());
  }

  protected void focusAndShowKeyboard(View view) {
    view.requestFocus();
    KeyboardHelper.showKeyboard(getContext(), view);
  }

  protected void openUrl(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // The Intent is launched only when some app can handle it; otherwise an error alert is shown.
    if (DocumentIntentLauncher.canHandleIntent(intent, getContext())) {
      try {
        // ActivityNotFoundException is swallowed, so nothing is shown if the launch still fails.
        startActivity(intent);
      } catch (ActivityNotFoundException e) {

      }
    } else {
      Resources resources = getContext().getResources();
      AlertHelper.showAlert(getContext(), resources.getString(R.string.error),
              resources.getString(R.string.error_no_apps_available), resources.getString(android.R.string.ok));
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (getLoginActivity() != null) {
      // The listener is added here and removed in onDestroyView(). The two must stay paired, or the activity
      // keeps a listener for a gone fragment.
      getLoginActivity().addOnBackPressedListener(backPressedListener);
    }
  }


  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (getLoginActivity() != null) {
      getLoginActivity().removeOnBackPressedListener(backPressedListener);
    }
  }

  protected void setupGatewayPicker(UpTextView gatewayPicker) {
    // The picker is hidden by default; callers must make it visible for it to be used.
    gatewayPicker.setVisibility(View.GONE);
    gatewayPicker.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // The dialog is kept in accountDialog so back presses can close it. The current gateway
          // is passed in, and a selection replaces the activity's gateway.
          accountDialog = CustomGatewayController.create(AbstractLoginFragment.this.getActivity(), new CustomGatewayController.Listener() {
              @Override
              public void onGatewaySelected(UpGateway gateway) {
                  AbstractLoginFragment.this.getLoginActivity().setGateway(gateway);
              }
          }, AbstractLoginFragment.this.getLoginActivity().getGateway()).buildDialog((ViewGroup) AbstractLoginFragment.this.getView());
      }
    });
  }
}
