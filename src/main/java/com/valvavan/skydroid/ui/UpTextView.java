/*
 * TextView that maps a weight name to one of the app's font files, and fades its text color while
 * disabled. The color it had at construction is saved and restored when it is enabled again. The
 * XML attribute cvKeepTextColor turns the color switching off.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;

/**
 * TextView that sets a default font.
 */
public class UpTextView extends TextView {

  /**
   * WEIGHT_THIN has no branch in setWeight, so it falls back to FONT_REGULAR like any unknown
   * value.
   */
  public static final String WEIGHT_LIGHT = "light";
  public static final String WEIGHT_HEAVY = "heavy";
  public static final String WEIGHT_MEDIUM = "medium";
  public static final String WEIGHT_THIN = "thin";
  public static final String WEIGHT_ITALIC = "italic";

  public static final String FONT_LIGHT = "CamphorPro-Light.ttf";
  public static final String FONT_HEAVY = "CamphorPro-Heavy.ttf";
  public static final String FONT_BOLD = "CamphorPro-Bold.ttf";
  public static final String FONT_REGULAR = "CamphorPro-Regular.ttf";
  public static final String FONT_ITALIC = "CamphorPro-Italic.ttf";

  /**
   * Set when constructed in code, or with attributes outside edit mode; otherwise it keeps its
   * default of 0. setEnabled(true) restores this value.
   */
  private @ColorInt int normalTextColor;
  private boolean keepTextColor;

  /**
   * The font file in use.
   */
  private String currentFont;

  public UpTextView(Context context) {
    super(context);
    // Built in code, it gets the regular font and saves the starting color as its enabled color.
    setFont(FONT_REGULAR);
    normalTextColor = getCurrentTextColor();
  }

  public UpTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);
  }

  public UpTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initFromAttributes(context, attrs);
  }

  protected void initFromAttributes(Context context, AttributeSet attrs) {
    if (!isInEditMode()) {
      TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);
      String weight = ta.getString(R.styleable.UpCustomView_cvTextWeight);
      // When true, setEnabled never changes the text color.
      keepTextColor = ta.getBoolean(R.styleable.UpCustomView_cvKeepTextColor, false);
      ta.recycle();
      setWeight(weight);
      // Read after super has applied any XML textColor, so the XML color is the one restored on
      // enable.
      normalTextColor = getCurrentTextColor();
    }
  }

  /**
   * "medium" maps to FONT_BOLD. Anything else not listed, including null, maps to FONT_REGULAR.
   */
  public void setWeight(String weight) {
    if (WEIGHT_LIGHT.equals(weight)) {
      currentFont = FONT_LIGHT;
    } else if (WEIGHT_HEAVY.equals(weight)) {
      currentFont = FONT_HEAVY;
    } else if (WEIGHT_MEDIUM.equals(weight)) {
      currentFont = FONT_BOLD;
    } else if (WEIGHT_ITALIC.equals(weight)) {
      currentFont = FONT_ITALIC;
    } else {
      currentFont = FONT_REGULAR;
    }
    setFont(currentFont);
  }

  public void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  /**
   * Calls {@link com.valvavan.skydroid.util.TypeFaces#setSuffixSmall} with the whole text length.
   */
  public void setTinyText(String text) {
    TypeFaces.setSuffixSmall(this, text, text.length());
  }


  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!keepTextColor) {
      if (enabled) {
        setTextColor(normalTextColor);
      } else if (normalTextColor == getResources().getColor(R.color.normal_text_color_light_bg)) {
        setTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
      } else if (normalTextColor == getResources().getColor(R.color.normal_text_color_dark_bg)) {
        setTextColor(getResources().getColor(R.color.helper_text_color_dark_bg));
      } else {
        setTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
      }
    }
  }


}
