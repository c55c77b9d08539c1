/*
 * TextInputEditText that applies the app's regular or bold font and a minimum padding, and turns
 * off the full-screen extract editor. Unlike UpEditText, it never sets a background drawable.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;

/**
 * TextInputEditText that sets a default font.
 */
public class UpTextInputEditText extends TextInputEditText {
  private String fontName;
  private String background = "none";

  public UpTextInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public UpTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  public UpTextInputEditText(Context context) {
    // Passing null attributes sends init down the code-default path: regular font plus padding.
    this(context, null);
  }

  private void init(Context context, AttributeSet attrs) {
    if (attrs == null) {
      setFont("CamphorPro-Regular.ttf");
      applyDefaultPadding();
    } else {
      initFromAttributes(context, attrs);
    }
    // OR'ed into the existing IME options, so any flags from XML are kept.
    setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    // In the layout editor neither the font nor the padding is applied.
    if (!isInEditMode()) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);

      String weight = ta.getString(R.styleable.UpCustomView_cvTextWeight);
      if ("medium".equals(weight)) {
        fontName = "CamphorPro-Bold.ttf";
      } else {
        fontName = "CamphorPro-Regular.ttf";
      }
      setFont(fontName);

      // Holds the style-name attribute, which is null when that attribute is absent.
      background = ta.getString(R.styleable.UpCustomView_cvStyleName);
      ta.recycle();
      applyDefaultPadding();
    }
  }

  private void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  /**
   * Raises each side's padding to at least R.dimen.up_padding_normal, keeping any larger padding
   * that is already set.
   */
  private void applyDefaultPadding() {
    int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
    setPadding(
        Math.max(getPaddingLeft(), padding),
        Math.max(getPaddingTop(), padding),
        Math.max(getPaddingRight(), padding),
        Math.max(getPaddingBottom(), padding));
  }

}
