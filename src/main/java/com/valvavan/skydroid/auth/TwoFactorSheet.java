/*
 * Runs a two factor sheet in one of two modes, chosen by whether newInstance got a challenge.
 * Without one, it collects a six digit numeric code; with one, it collects a text backup code and
 * passes it to challenge.disable. The session layer calls the TwoFactorController from
 * getController: onChallenge sets the title, the retry link and the submit action, and onFailure
 * clears the input and then shows an error or reopens the same challenge. Those callbacks use
 * views bound in createContentView, so that must run first. Show and hide listeners and the
 * sheetVisible flag follow onStart, onStop, back presses and login cancellation.
 */
package com.valvavan.skydroid.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextInputEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.UpLog;

import valvavan.ValvavanSession;
import valvavan.core.SessionError;
import valvavan.core.UpException;

/**
 * Sheet for entering a two factor authentication code, or a backup code to disable two factor
 * authentication when a challenge is provided.
 */
public class TwoFactorSheet extends AuthNavigationFragment {
  private static final String TAG = "TwoFactorSheet";
  /**
   * Exact length needed before submit is enabled in code entry mode; five or seven digits leave
   * the button disabled.
   */
  private static final int CODE_LENGTH = 6;

  private CreateSheetListener createListener;
  @Nullable private ShowSheetListener showListener;
  private HideSheetListener hideListener;

  /**
   * Null for a normal code entry sheet; a non-null value switches the sheet into backup code mode
   * through hasChallenge.
   */
  private ValvavanSession.TwoFactorAuthChallenge challenge;
  private AuthTextInputLayout inputLayout;
  private UpTextInputEditText codeEditText;
  private UpTextView titleText;
  private UpTextView submitButton;
  private LinearLayout retryText;
  private UpTextView retryButton;
  private LinearLayout disableText;
  private UpTextView disableButton;
  private RelativeLayout overlayTranslucent;
  private RelativeLayout overlayOpaque;
  private UpTextView overlayMessage;
  private LoaderView loaderView;
  /**
   * Set by onLoginFailure; makes a back press also run the submit action, which at that point
   * restarts login.
   */
  private boolean loginFailed;
  /**
   * True between onStart and onStop, and cleared early by hideSheet.
   */
  private boolean sheetVisible;

  /**
   * Listeners and challenge are kept in plain fields, not in the fragment arguments bundle.
   */
  public static TwoFactorSheet newInstance(@Nullable CreateSheetListener createSheetListener,
                                           @Nullable ShowSheetListener showSheetListener,
                                           @Nullable HideSheetListener hideListener,
                                           @Nullable ValvavanSession.TwoFactorAuthChallenge challenge) {
    TwoFactorSheet view = new TwoFactorSheet();
    view.createListener = createSheetListener;
    view.showListener = showSheetListener;
    view.hideListener = hideListener;
    view.challenge = challenge;
    return view;
  }

  @Override
  protected boolean isSecureScreen() {
    return true;
  }

  /**
   * Handles two factor challenges and failures.
   */
  private TwoFactorController controller = new TwoFactorController() {
    @Override
    public void onChallenge(final ValvavanSession.TwoFactorAuthChallengeMethod method,
                            final ValvavanSession.TwoFactorAuthChallengeReason reason,
                            final ValvavanSession.TwoFactorAuthChallenge challenge) {
      UpLog.debug(TAG, "TwoFactorController :: onChallenge, method [" + method + "], reason [" +
          reason + "]");
      // Stops the spinner from a previous submit before the sheet is reconfigured for this
      // challenge.
      setLoading(false);
      // The reason picks the title and whether the retry link shows; the listeners below use the
      // challenge parameter, which hides the field of the same name.
      switch (reason) {
        case USER_SETTING:
          switch (method) {
            case APP:
              titleText.setText(getContext().getString(R.string.tfa_method_authenticator));
              retryText.setVisibility(View.GONE);
              break;

            case PHONE:
              // text message: allow requesting a new code
              titleText.setText(getContext().getString(R.string.tfa_method_text));
              retryText.setVisibility(View.VISIBLE);
              // Each onChallenge call replaces this click listener, so only the latest challenge
              // object receives the request.
              retryButton.setOnClickListener(view -> {
                challenge.requestNewChallenge();
                titleText.setText(R.string.onboarding_two_factor_code_resent);
              });
              break;
            case EMAIL:
            case OTHER:
              retryText.setVisibility(View.GONE);
              titleText.setText(getContext().getString(R.string.tfa_method_generic));
              break;
          }
          break;

        case NEW_DEVICE:
          titleText.setText(getContext().getString(R.string.tfa_new_device_helper_text));
          retryText.setVisibility(View.VISIBLE);
          retryButton.setOnClickListener(view -> {
            challenge.requestNewChallenge();
            showOverlay(getContext().getString(R.string.tfa_request_new_code_alert_message));
          });
          break;

        case ACCOUNT_LOCKED:
          Context context = getContext();
          inputLayout.setError(getResources().getString(R.string.tfa_locked_method_email));
          titleText.setText(context.getString(R.string.tfa_method_email));
          retryText.setVisibility(View.VISIBLE);
          retryButton.setOnClickListener(view -> {
            challenge.requestNewChallenge();
            showOverlay(getContext().getString(R.string.tfa_request_new_code_alert_message));
          });
          // On lockout a new code is requested at once, without waiting for a tap on retry.
          challenge.requestNewChallenge();
          break;

        case OTHER:
          titleText.setText(getContext().getString(R.string.tfa_method_text));
          break;
      }
      // The backup sheet gets this challenge and the show listener but no create or hide listener;
      // the challenge makes configureBackupMode put it in backup mode.
      disableButton.setOnClickListener((view) -> {
        // open a new sheet for entering a backup code
        TwoFactorSheet backup = TwoFactorSheet.newInstance(null, showListener, null, challenge);
        getLoginActivity().showFragment(backup, true);
      });
      // Only a code entry sheet wires submit here; a backup sheet has its submit action from
      // configureBackupMode and keeps it.
      if(isCodeEntryMode()) {
        submitButton.setOnClickListener(view -> {
          // Submit is enabled only at exactly six characters, so the response normally has that
          // length.
          challenge.continueWithResponse(codeEditText.getText().toString());
          setLoading(true);
          KeyboardHelper.hideKeyboard(codeEditText);
        });
      }
    }

    @Override
    public void onFailure(SessionError error,
                          final ValvavanSession.TwoFactorAuthFailure failure) {
      UpLog.debug(TAG, "TwoFactorController :: onFailure, error [" + error + "]");
      setLoading(false);
      // Cleared before setError below, because the text watcher clears the error on any change and
      // would otherwise erase the new message; the empty text also disables submit again in code
      // entry mode.
      codeEditText.setText("");
      switch (error.getErrorCode()) {
        case TWO_FACTOR_ACCOUNT_LOCKED:
          // explicitly do not allow retries.
          inputLayout.setError(getResources().getString(R.string.tfa_locked_message));
          // Returns without continueWithExistingChallenge, so this challenge takes no further code
          // attempts.
          return;

        case TWO_FACTOR_DISABLE_CODE_USED:
          Toast.makeText(getContext(), getContext().getString(R.string.tfa_backup_code_success),
              Toast.LENGTH_LONG).show();
          // Shows a toast only; the failure object is not continued for this case.
          break;

        case TWO_FACTOR_UNEXPECTED_BACKUP_FORMAT:
        case TWO_FACTOR_CODE_EXPIRED:
        case TWO_FACTOR_CODE_REJECTED:
        case TWO_FACTOR_UNEXPECTED_CODE_FORMAT:
          String errorMessage;
          if (error.getErrorCode() == SessionError.ErrorCode.TWO_FACTOR_UNEXPECTED_BACKUP_FORMAT) {
            errorMessage = getContext().getString(R.string.tfa_backup_code_error_message);
          } else {
            errorMessage = getContext().getString(R.string.tfa_error_message);
          }
          inputLayout.setError(errorMessage);
          // Keeps the same challenge open so the user can enter another code.
          failure.continueWithExistingChallenge();
          break;
      }
    }
  };

  /**
   * Code entry mode means the sheet was created without a challenge; backup mode is the reverse.
   */
  private boolean isCodeEntryMode() {
    return !hasChallenge();
  }

  private boolean hasChallenge() {
    return challenge != null;
  }

  /**
   * Both callbacks touch views, so they must run on the UI thread after createContentView has
   * bound them.
   */
  public interface TwoFactorController {
    void onChallenge(final ValvavanSession.TwoFactorAuthChallengeMethod method,
                     final ValvavanSession.TwoFactorAuthChallengeReason reason,
                     final ValvavanSession.TwoFactorAuthChallenge challenge);

    void onFailure(final SessionError reason, final ValvavanSession.TwoFactorAuthFailure failure);
  }

  public interface CreateSheetListener {
    /**
     * Called when the view of the {@link TwoFactorSheet} has been created.
     *
     * @param sheet the sheet that was created.
     */
    void onSheetCreated(TwoFactorSheet sheet);
  }

  public interface ShowSheetListener {
    /**
     * Called when the {@link TwoFactorSheet} is shown to the user.
     *
     * @param sheet the sheet that was shown.
     */
    void onSheetShown(TwoFactorSheet sheet);
  }

  public interface HideSheetListener {
    /**
     * Called when the {@link TwoFactorSheet} is hidden from the user.
     */
    void onSheetHidden();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container,
                                @Nullable Bundle savedInstanceState) {
    // Inflated with a null parent, so the root's layout params are not resolved against the
    // container.
    View root = inflater.inflate(R.layout.view_two_factor_verify, null);

    // set up the code entry fields.
    inputLayout = (AuthTextInputLayout) root.findViewById(R.id.twoFactorInput);
    codeEditText = (UpTextInputEditText) root.findViewById(R.id.twoFactorInput_editText);
    codeEditText.setHint(R.string.onboarding_two_factor_placeholder);
    // Numeric password input masks the digits as they are typed; configureBackupMode switches to
    // plain text for backup codes.
    codeEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    titleText = (UpTextView) root.findViewById(R.id.titleText);
    overlayTranslucent = (RelativeLayout) root.findViewById(R.id.layoutOverlayTranslucent);
    overlayOpaque = (RelativeLayout) root.findViewById(R.id.layoutOverlayOpaque);
    overlayMessage = (UpTextView) root.findViewById(R.id.layoutOverlayMessage);
    // A tap on any of the three overlay parts dismisses the whole overlay.
    overlayTranslucent.setOnClickListener(view -> hideOverlay());
    overlayOpaque.setOnClickListener(view -> hideOverlay());
    overlayMessage.setOnClickListener(view -> hideOverlay());

    // set up the buttons.
    submitButton = (UpTextView) root.findViewById(R.id.submitButton);
    retryText = (LinearLayout) root.findViewById(R.id.retryText);
    retryButton = (UpTextView) root.findViewById(R.id.retryButton);
    disableText = (LinearLayout) root.findViewById(R.id.disableText);
    disableButton = (UpTextView) root.findViewById(R.id.disableButton);
    codeEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // clear any error as soon as the input changes.
        inputLayout.setError(null);
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // intentionally blank.
      }

      @Override
      public void afterTextChanged(Editable editable) {
        updateSubmitEnabled(editable.toString());
      }
    });
    // The Done key clicks submit only when it is visible and enabled, for example once six digits
    // are typed in code entry mode; the Done action is consumed either way.
    codeEditText.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        KeyboardHelper.hideKeyboard(view);
        if (submitButton.getVisibility() == View.VISIBLE
            && submitButton.isEnabled()) {
          codeEditText.clearFocus();
          submitButton.requestFocus();
          submitButton.callOnClick();
        }
        return true;
      } else {
        return false;
      }
    });
    loaderView = (LoaderView) root.findViewById(R.id.loaderView);
    // Runs after all views are bound because it overrides the title, hint, input type and submit
    // action set above.
    configureBackupMode();

    // notify the listener that the view has been created
    if (createListener != null) createListener.onSheetCreated(this);
    return root;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Added here and removed in onStop, so back handling is active only while the sheet is
    // started.
    if (getLoginActivity() != null) {
      getLoginActivity().addOnBackPressedListener(backPressedListener);
    }
    if (showListener != null) showListener.onSheetShown(this);
    sheetVisible = true;
  }

  @Override
  public void showErrorMessage(String error) {
    // The error is set first, then setLoading re-evaluates submit against the current text.
    inputLayout.setError(error);
    setLoading(false);
  }

  private void configureBackupMode() {
    if (hasChallenge()) {
      // a challenge was provided, set up for disabling with a backup code.
      titleText.setText(R.string.onboarding_two_factor_backup_message);
      codeEditText.setHint(R.string.onboarding_two_factor_backup_placeholder);
      codeEditText.setInputType(InputType.TYPE_CLASS_TEXT);
      hideRetryAndDisable();
      submitButton.setText(R.string.onboarding_disable);
      // Backup codes are not length checked: updateSubmitEnabled leaves submit enabled whenever a
      // challenge is present.
      submitButton.setOnClickListener(view -> {
        String code = codeEditText.getText().toString();
        challenge.disable(code);
        setLoading(true);
        KeyboardHelper.hideKeyboard(codeEditText);
      });
    }
  }

  private void hideRetryAndDisable() {
    retryText.setVisibility(View.GONE);
    disableText.setVisibility(View.GONE);
  }

  /**
   * Shows all three overlay layers with the message; hideOverlay undoes each of them.
   */
  private void showOverlay(String message) {
    overlayTranslucent.setVisibility(View.VISIBLE);
    overlayOpaque.setVisibility(View.VISIBLE);
    overlayMessage.setVisibility(View.VISIBLE);
    overlayMessage.setText(message);
  }

  private void hideOverlay() {
    overlayTranslucent.setVisibility(View.GONE);
    overlayOpaque.setVisibility(View.GONE);
    overlayMessage.setVisibility(View.GONE);
  }

  private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener =
      new AbstractSkydroidBaseActivity.OnBackPressedListener() {
        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
          hideSheet();
          // After a login failure, back also runs the submit action, which onLoginFailure pointed
          // at restartLogin.
          if (loginFailed) submitButton.callOnClick();
          return false;
        }
      };

  private void setLoading(boolean isLoading) {
    if (isLoading) {
      loaderView.setVisibility(View.VISIBLE);
      submitButton.setEnabled(false);
    } else {
      // INVISIBLE keeps the loader's layout space, so the surrounding views do not shift.
      loaderView.setVisibility(View.INVISIBLE);
      // Submit is checked against the current text rather than simply re-enabled; for example,
      // four typed digits keep it disabled.
      updateSubmitEnabled(codeEditText.getText().toString());
    }
  }

  private void updateSubmitEnabled(String input) {
    // Example: in code entry mode "123456" enables submit and "12345" disables it; in backup mode
    // any text, even empty, enables it.
    if (isCodeEntryMode() && input != null) {
      submitButton.setEnabled(input.length() == CODE_LENGTH);
    } else {
      submitButton.setEnabled(true);
    }
  }

  /**
   * Marks the sheet as hidden and notifies the hide listener.
   */
  private void hideSheet() {
    // Cleared before notifying, so the listener already sees isSheetVisible() return false.
    sheetVisible = false;
    if (hideListener != null) {
      hideListener.onSheetHidden();
    }
  }

  public boolean isSheetVisible() {
    return sheetVisible;
  }

  /**
   * Sets the listener that is notified when the sheet is shown.
   */
  public void setShowSheetListener(ShowSheetListener listener) {
    showListener = listener;
  }

  @Override
  void onLoginFailure(UpException exception) {
    UpLog.warn(TAG, "onLoginFailure [" + exception + "]");
    // This flag later lets a back press run the retry action.
    loginFailed = true;
    // disable code entry and turn the submit button into a retry of the login.
    codeEditText.setEnabled(false);
    submitButton.setText(R.string.login_try_again_text);
    hideRetryAndDisable();
    // Replaces whichever submit action was set before, in either mode, and code entry stays
    // disabled.
    submitButton.setOnClickListener(view -> getLoginActivity().restartLogin());
  }

  @Override
  void onCancelLogin() {
    UpLog.info(TAG, "onCancelLogin");
    hideSheet();
  }

  public TwoFactorController getController() {
    return controller;
  }

  @Override
  public void onStop() {
    super.onStop();
    if (getLoginActivity() != null) {
      getLoginActivity().removeOnBackPressedListener(backPressedListener);
    }
    // Cleared here without calling the hide listener; only hideSheet notifies it.
    sheetVisible = false;
  }
}
