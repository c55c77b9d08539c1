/*
 * EditText that applies the app's regular or bold font, an optional background drawable and a
 * minimum padding. When built without attributes it takes the code defaults: regular font, the
 * background and padding. When built from XML, it reads the weight and style-name attributes
 * instead. Every instance also turns off the full-screen extract editor.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;
import com.valvavan.util.UpLog;

/**
 * EditText that sets a default font.
 */
public class UpEditText extends EditText {
  private String fontName;
  /**
   * If the XML omits this attribute, ta.getString returns null. "none".equals(null) is false,
   * so the background drawable is still applied.
   */
  private String background = "none";

  public UpEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  /**
   * Applies the same setup as the other constructors and logs a debug note about the style it does
   * not apply.
   */
  public UpEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
    UpLog.logDebug(this, "WARNING: not applying com.android.internal.R.attr.editTextStyle; applying R.dimen.normalPadding");
  }

  public UpEditText(Context context) {
    // Passing null attributes sends init down the code-default path, so the background drawable is
    // always set.
    this(context, null);
  }

  private void init(Context context, AttributeSet attrs) {
    if (attrs == null) {
      setFont("CamphorPro-Regular.ttf");
      setBackground(getResources().getDrawable(R.drawable.up_edit_text_background));
      applyDefaultPadding();
    } else {
      initFromAttributes(context, attrs);
    }
    // IME_FLAG_NO_EXTRACT_UI is OR'ed into the existing options, so the keyboard never switches to
    // full-screen extract editing, for example in landscape.
    setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    // In the layout editor nothing is applied, not even the padding.
    if (!isInEditMode()) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);

      // Only "medium" selects bold; a missing or other value gives regular.
      String weight = ta.getString(R.styleable.UpCustomView_cvTextWeight);
      if ("medium".equals(weight)) {
        fontName = "CamphorPro-Bold.ttf";
      } else {
        fontName = "CamphorPro-Regular.ttf";
      }
      setFont(fontName);

      background = ta.getString(R.styleable.UpCustomView_cvStyleName);
      ta.recycle();
      // Only the exact value "none" skips the background drawable.
      if (!"none".equals(background)) {
        setBackground(getResources().getDrawable(R.drawable.up_edit_text_background));
      }
      applyDefaultPadding();
    }
  }

  public void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  /**
   * Raises each side's padding to at least R.dimen.up_padding_normal, keeping any larger padding
   * that is already set.
   */
  public void applyDefaultPadding() {
    int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
    setPadding(
        Math.max(getPaddingLeft(), padding),
        Math.max(getPaddingTop(), padding),
        Math.max(getPaddingRight(), padding),
        Math.max(getPaddingBottom(), padding));
  }

}
