package com.valvavan.skydroid.auth;

import android.content.res.Resources;
import android.os.Build;
import android.support.design.widget.TextInputEditText;
import android.util.Patterns;

import com.valvavan.skydroid.R;

import java.util.regex.Pattern;

/**
 * Stateless helpers shared by the sign-in and sign-up screens; the class cannot be instantiated.
 */
public final class LoginUtils {

  private static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

  /**
   * True from Lollipop (API 21) on, the first level above KitKat.
   */
  public static final boolean IS_LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
  public static final boolean IS_LOLLIPOP_FEATURE = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
  public static final boolean SUPPORTS_MATERIAL = IS_LOLLIPOP_OR_LATER  || IS_LOLLIPOP_FEATURE;

  public static final int ONE = 1;
  public static final int SEVEN = 7;

  private LoginUtils() {}

  /*
   * Displays an error message if the text in {@code editText} isn't a valid email address.
   */
  public static void showEmailError(Resources resources, AuthTextInputLayout layout, TextInputEditText editText) {
    if (isValidEmail(editText)) {
      layout.setError(null);
    } else {
      String error = resources.getString(R.string.onboarding_invalid_email);
      layout.setError(error);
    }
  }

  /**
   * Return text from {@link TextInputEditText} without word "valvavan" (Case-Insensitive)
   */
  public static String getEmailText(TextInputEditText editText) {
    return editText.getText().toString().replaceAll("(?i)valvavan", "");
  }

  /*
   * Returns true if text in {@code editText} is a valid email address.
   */
  public static boolean isValidEmail(TextInputEditText editText) {
    // The whole text must match, so leading or trailing spaces make it invalid.
    return EMAIL_PATTERN.matcher(editText.getText()).matches();
  }

}
