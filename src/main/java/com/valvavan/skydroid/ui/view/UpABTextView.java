/*
 * Wraps an UpTextView, inflated from a layout, in a FrameLayout with a fixed background drawable.
 * Its public methods forward straight to that inner view.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class UpABTextView extends FrameLayout {
  private UpTextView textView;

  public UpABTextView(Context context) {
    this(context, null);
  }

  public UpABTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UpABTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    inflate(context, R.layout.view_up_height_text_view, this);
    // The layout must contain an UpTextView with the id text, or this cast fails.
    textView = (UpTextView) findViewById(R.id.text);

    setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
  }

  /**
   * Gives subclasses direct access to the inner view for settings not forwarded here.
   */
  protected UpTextView getTextView() {
    return textView;
  }

  public void setFont(String fontFileName) {
    textView.setFont(fontFileName);
  }

  public void setText(String text) {
    textView.setText(text);
  }

  public CharSequence getText() {
    return textView.getText();
  }

  /**
   * Returns the character count of the current text.
   */
  public int getTextLength() {
    return textView.length();
  }

  public void setTextSize(int unit, float size) {
    textView.setTextSize(unit, size);
  }

  public void setTextColor(int color) {
    textView.setTextColor(color);
  }

  public void setHintTextColor(int color) {
    textView.setHintTextColor(color);
  }

  public void setText(int resID) {
    textView.setText(resID);
  }
}
