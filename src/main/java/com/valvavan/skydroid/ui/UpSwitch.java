/*
 * Switch that applies the app font, a 1.2× line spacing and the default track and thumb drawables.
 * setVersion can later switch between the "v2" drawables and the default ones.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Switch;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;

/**
 * Switch that sets a default font.
 */
public class UpSwitch extends Switch {

  /**
   * Used by setLineSpacing(add, mult). For example, text with 20px natural line spacing gets 20 ×
   * 1.2 + 0 = 24px lines.
   */
  private static final float LINE_SPACING_MULT = 1.2f;
  private static final float LINE_SPACING_ADD = 0f;
  private String fontName;

  private static final String VERSION_V2 = "v2";

  public UpSwitch(Context context) {
    super(context);
    setFont("CamphorPro-Regular.ttf");
    applyLineSpacing();
    setDefaultResources();
  }

  public UpSwitch(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public UpSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  /**
   * In edit mode the font is skipped, but the line spacing and drawables are still set.
   */
  private void init(Context context, AttributeSet attrs) {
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
    applyLineSpacing();
    setDefaultResources();
  }

  private void setFont(String font) {
    if (!isInEditMode()) {
      setTypeface(TypeFaces.loadTypeface(getContext(), font));
      setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  private void applyLineSpacing() {
    setLineSpacing(LINE_SPACING_ADD, LINE_SPACING_MULT);
  }

  private void setDefaultResources() {
    setTrackResource(R.drawable.switch_track);
    setThumbResource(R.drawable.switch_thumb);
  }

  private void setV2Resources() {
    setTrackResource(R.drawable.switch_track_v2);
    setThumbResource(R.drawable.switch_thumb_v2);
  }

  /**
   * Only the exact string "v2" picks the v2 drawables. Any other value, including null, restores
   * the defaults.
   */
  public void setVersion(String version) {
    if (VERSION_V2.equals(version)) {
      setV2Resources();
    } else {
      setDefaultResources();
    }
  }
}
