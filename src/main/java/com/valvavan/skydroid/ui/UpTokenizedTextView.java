/*
 * Abstract recipient-entry field that applies the app's regular or bold font and splits its text
 * into tokens at the ", " separator. isTokenComplete and getPendingText both read the current text
 * and look at what follows the last separator.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.chips.RecipientEditTextView;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;

public abstract class UpTokenizedTextView extends RecipientEditTextView {
  private String fontName;

  public UpTokenizedTextView(Context context) {
    // The two-argument constructor reads the attributes, sets the IME options and turns off long
    // press. The regular font is then applied again here.
    this(context, null);
    setFont("CamphorPro-Regular.ttf");
  }

  public UpTokenizedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);

    // Replaces all IME options with just NO_EXTRACT_UI, unlike the EditText classes, which OR it
    // in.
    setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    setLongPressStateEnabled(false);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    if (!isInEditMode()) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);

      String weight = ta.getString(R.styleable.UpCustomView_cvTextWeight);
      ta.recycle();
      if ("medium".equals(weight)) {
        fontName = "CamphorPro-Bold.ttf";
      } else {
        fontName = "CamphorPro-Regular.ttf";
      }
      setFont(fontName);
    }
  }

  public void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  /**
   * Returns false only when the text ends with ", ". For example, "a, b" and "" give true, and "a,
   * " gives false.
   */
  public boolean isTokenComplete() {
    String text = getText().toString();
    return !text.contains(", ") || !text.endsWith(", ");
  }

  /**
   * Returns the text after the last ", ". For example, "a, b, ca" gives "ca", and "a, " gives "".
   * Text without a separator is returned whole.
   */
  public String getPendingText() {
    String text = getText().toString();
    if (text.contains(", ")) {
      return text.substring(text.lastIndexOf(", ") + 2);
    } else {
      return text;
    }
  }
}
