/*
 * TextView that treats its text as HTML and makes anchor links clickable.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

/**
 * TextView that renders HTML anchor links as clickable links.
 */
public class UpHtmlTextView extends UpTextView {

  public UpHtmlTextView(Context context) {
    super(context);
    init();
  }

  public UpHtmlTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public UpHtmlTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    // Converts the text set in XML at construction, so the markup written in a layout renders as
    // formatted text.
    setMovementMethod(LinkMovementMethod.getInstance());
    setHtmlText(getText().toString());
  }

  public void setHtmlText(String text) {
    // Replaces the whole text with the parsed spans.
    setText(Html.fromHtml(text));
  }
}
