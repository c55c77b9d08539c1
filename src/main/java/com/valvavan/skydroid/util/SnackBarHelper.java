/*
 * Builds a snackbar on the caller's root view, recolors its background and message text with the
 * app's colors, and shows it; showMessage creates one through makeSnackBar and passes it to show.
 */
package com.valvavan.skydroid.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.valvavan.skydroid.R;

/**
 * Static methods for making SnackBars styled for the app. Callers pass the activity's root view.
 */
public class SnackBarHelper {

  private static void show(Snackbar snackbar) {
    if (snackbar != null) {
      snackbar.show();
    }
  }

  public static void showMessage(View rootView, String message) {
    Snackbar snackbar = makeSnackBar(rootView, message, false);
    show(snackbar);
  }

  /**
   * isDismissable picks LENGTH_INDEFINITE when true and LENGTH_SHORT otherwise, and showMessage
   * passes false. The message TextView is found by the support library's snackbar_text id so that
   * its color can be set.
   */
  private static Snackbar makeSnackBar(View rootView, String message, boolean isDismissable) {
    Snackbar snackbar = Snackbar.make(rootView, message,
      isDismissable ? Snackbar.LENGTH_INDEFINITE :
        Snackbar.LENGTH_SHORT);
    View view = snackbar.getView();
    view.setBackgroundColor(view.getResources().getColor(R.color.snackbar_bg));
    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
    textView.setTextColor(view.getResources().getColor(R.color.normal_text_color_light_bg));
    return snackbar;
  }

}
