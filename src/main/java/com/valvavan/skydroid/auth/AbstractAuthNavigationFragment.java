package com.valvavan.skydroid.auth;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvavan.skydroid.R;

import valvavan.ValvavanSession;
import valvavan.core.UpException;

/**
 * Base class for fragments that navigate a sign up or login flow.
 *
 * Each sub-class is responsible for processing some user input, performing
 * some minimal validation, then showing a progress or completed screen, or
 * proceeding to the next capture screen as required.
 */
public abstract class AbstractAuthNavigationFragment extends AbstractLoginFragment {

  private ImageView backArrowView;
  private ImageView closeView;
  private TextWatcher textWatcher;

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    // textWatcher only exists after this method runs. Subclasses must call watchEditText after
    // super.onViewCreated, or the listener added is null.
    textWatcher = new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every character change, so onInputChanged must stay cheap.
        onInputChanged();
      }
    };

    backArrowView = (ImageView) view.findViewById(R.id.backArrowIcon);
    closeView = (ImageView) view.findViewById(R.id.closeIcon);
    // Both icons are optional in subclass layouts; a missing one is simply not wired.
    if (backArrowView != null) {
      backArrowView.setOnClickListener((clickedView) -> getActivity().onBackPressed());
    }
    if (closeView != null) {
      closeView.setOnClickListener((clickedView) -> {
        // The navigation state is reset before popping, so a restarted flow begins clean.
        getLoginActivity().resetAuthNavigation();
        getLoginActivity().popBackStack();
      });
    }
  }

  protected void watchEditText(EditText component) {
    if (component != null) {
      component.addTextChangedListener(textWatcher);
    }
  }

  protected void hideBackArrow() {
    if (backArrowView != null) {
      // INVISIBLE rather than GONE keeps the icon's space, so the layout doesn't shift.
      backArrowView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Called when the text of a watched input changes.
   */
  abstract void onInputChanged();

  @Override
  abstract void setUIState(UIState uiState);

  /**
   * Called when sign up succeeds.
   */
  @Override
  abstract void onLoginSuccess(SkydroidValvavan skydroidValvavan, ValvavanSession.IdentityProvider identityProvider, String username);

  @Override
  abstract void onLoginFailure(UpException err);

  abstract void showErrorMessage(String errorMessage);

  abstract void onCancelLogin();
}
