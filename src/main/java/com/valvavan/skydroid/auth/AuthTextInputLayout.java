/*
 * Keeps the edit text's background colour filter unchanged across error and drawable-state
 * updates. setError and drawableStateChanged each read the current filter, let TextInputLayout do
 * its work, and then put the saved filter back, so any tint the superclass applies to the
 * background is replaced.
 */
package com.valvavan.skydroid.auth;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * {@link TextInputLayout} that keeps the colour filter of the edit text's background when the
 * error or drawable state changes.
 */
public class AuthTextInputLayout extends TextInputLayout {

  public AuthTextInputLayout(Context context) {
    super(context);
  }

  public AuthTextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AuthTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * If the background had no filter beforehand, the saved value is null, and re-applying it clears
   * whatever filter the superclass set.
   */
  @Override
  public void setError(@Nullable CharSequence errorText) {
    ColorFilter colorFilter = getBackgroundDefaultColorFilter();
    super.setError(errorText);
    applyColorFilter(colorFilter);
  }

  @Override
  protected void drawableStateChanged() {
    ColorFilter colorFilter = getBackgroundDefaultColorFilter();
    super.drawableStateChanged();
    applyColorFilter(colorFilter);
  }

  /**
   * Does nothing when there is no edit text or the edit text has no background, which matches the
   * null returned by getBackgroundDefaultColorFilter in that case.
   */
  private void applyColorFilter(ColorFilter colorFilter) {
    EditText editText = getEditText();
    if (editText != null && editText.getBackground() != null) {
      editText.getBackground().setColorFilter(colorFilter);
    }
  }

  @Nullable
  private ColorFilter getBackgroundDefaultColorFilter() {
    EditText editText = getEditText();
    return editText != null && editText.getBackground() != null
        ? DrawableCompat.getColorFilter(editText.getBackground())
        : null;
  }
}
