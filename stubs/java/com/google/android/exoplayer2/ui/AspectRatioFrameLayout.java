// Stand-in for ExoPlayer's ui.AspectRatioFrameLayout (not served on Maven Central): a FrameLayout that fits itself
// to the video's aspect ratio.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class AspectRatioFrameLayout extends FrameLayout {

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({RESIZE_MODE_FIT, RESIZE_MODE_FIXED_WIDTH, RESIZE_MODE_FIXED_HEIGHT, RESIZE_MODE_FILL})
  public @interface ResizeMode {
  }

  public static final int RESIZE_MODE_FIT = 0;
  public static final int RESIZE_MODE_FIXED_WIDTH = 1;
  public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
  public static final int RESIZE_MODE_FILL = 3;

  private float videoAspectRatio;
  private int resizeMode = RESIZE_MODE_FIT;

  public AspectRatioFrameLayout(Context context) {
    this(context, null);
  }

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAspectRatio(float widthHeightRatio) {
    if (this.videoAspectRatio != widthHeightRatio) {
      this.videoAspectRatio = widthHeightRatio;
      requestLayout();
    }
  }

  public void setResizeMode(@ResizeMode int resizeMode) {
    if (this.resizeMode != resizeMode) {
      this.resizeMode = resizeMode;
      requestLayout();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (resizeMode == RESIZE_MODE_FILL || videoAspectRatio <= 0) {
      return;
    }
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    if (width == 0 || height == 0) {
      return;
    }
    float viewAspectRatio = (float) width / height;
    // Resizes on any mismatch of ratios, unlike ExoPlayer, which leaves the measured size
    // unchanged when the video and view aspect ratios differ by at most 1%.
    switch (resizeMode) {
      case RESIZE_MODE_FIXED_WIDTH:
        height = (int) (width / videoAspectRatio);
        break;
      case RESIZE_MODE_FIXED_HEIGHT:
        width = (int) (height * videoAspectRatio);
        break;
      default:
        if (videoAspectRatio > viewAspectRatio) {
          height = (int) (width / videoAspectRatio);
        } else {
          width = (int) (height * videoAspectRatio);
        }
        break;
    }
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
}
