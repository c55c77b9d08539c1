// Stand-in for ExoPlayer's ui.SubtitleView (not served on Maven Central): draws the current cues' text at the bottom.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.Collections;
import java.util.List;

public final class SubtitleView extends View implements TextRenderer.Output {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private List<Cue> cues = Collections.emptyList();

  public SubtitleView(Context context) {
    this(context, null);
  }

  public SubtitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setColor(Color.WHITE);
    paint.setTextAlign(Paint.Align.CENTER);
  }

  @Override
  public void onCues(List<Cue> cues) {
    setCues(cues);
  }

  public void setCues(List<Cue> cues) {
    this.cues = cues == null ? Collections.<Cue>emptyList() : cues;
    invalidate();
  }

  /** Applies the default caption style (white text). */
  public void setUserDefaultStyle() {
    // Always white, whereas ExoPlayer applies the user's system caption style.
    paint.setColor(Color.WHITE);
    invalidate();
  }

  /** Applies the default caption size, 16sp. */
  public void setUserDefaultTextSize() {
    // Fixed at 16sp, whereas ExoPlayer scales a default fraction of the view height by the user's
    // caption font scale.
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float y = getHeight() - getPaddingBottom() - paint.getTextSize();
    for (int i = cues.size() - 1; i >= 0; i--) {
      if (cues.get(i).text != null) {
        canvas.drawText(cues.get(i).text.toString(), getWidth() / 2f, y, paint);
        y -= paint.getTextSize() * 1.2f;
      }
    }
  }
}
