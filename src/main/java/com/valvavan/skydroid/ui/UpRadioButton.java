/*
 * RadioButton that applies the app font, a custom button drawable and an even small padding. Only
 * the attribute value "medium" picks the bold font; anything else picks regular.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;

/**
 * RadioButton that sets a default font.
 */
public class UpRadioButton extends RadioButton {
  private String fontName;

  public UpRadioButton(Context context) {
    // Built in code, so no attributes are read: regular font, the selector drawable and small
    // padding.
    super(context);
    setFont("CamphorPro-Regular.ttf");
    setButtonDrawable(R.drawable.radio_button_selector);
    int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
    setPadding(padding, padding, padding, padding);
  }

  public UpRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public UpRadioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // In edit mode the font and the button drawable are skipped, and only the padding below is
    // applied.
    if (!isInEditMode()) {
      setButtonDrawable(R.drawable.radio_button_selector);
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);

      String weight = ta.getString(R.styleable.UpCustomView_cvTextWeight);
      // Recycling right after the read is possible because the weight string has already been
      // copied out.
      ta.recycle();
      if ("medium".equals(weight)) {
        fontName = "CamphorPro-Bold.ttf";
      } else {
        fontName = "CamphorPro-Regular.ttf";
      }
      setFont(fontName);
    }
    // Sets all four sides to the same value and replaces any padding from XML. The EditText
    // classes here instead keep the larger of the two.
    int padding = getResources().getDimensionPixelSize(R.dimen.small_padding);
    setPadding(padding, padding, padding, padding);
  }

  private void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }
}
