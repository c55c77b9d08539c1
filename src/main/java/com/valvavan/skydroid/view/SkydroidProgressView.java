/*
 * A compound view that pairs a loader with an optional caption, built from a layout inflated into
 * itself. The constructors chain to the three-argument one, which inflates the layout, finds both
 * children and reads the progressText attribute to decide whether the caption starts shown. The
 * public methods then change the caption text and the loader's visibility.
 */
package com.valvavan.skydroid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.view.LoaderView;

public class SkydroidProgressView extends LinearLayout {

  private TextView progressTextView;
  private LoaderView loaderView;

  public SkydroidProgressView(Context context) {
    this(context, null);
  }

  public SkydroidProgressView(Context context,
                              AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SkydroidProgressView(Context context,
                              AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);
    LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // With attachToRoot true, the inflated children become direct content of this view, so
    // findViewById below can find them.
    inflater.inflate(R.layout.view_progress, this, true);
    progressTextView = (TextView) findViewById(R.id.progress_text);
    loaderView = (LoaderView) findViewById(R.id.progress);
    final TypedArray a = context.obtainStyledAttributes(attrs,
            R.styleable.SkydroidProgressView);
    // Without the progressText attribute the caption view is hidden.
    final CharSequence s = a.getText(R.styleable.SkydroidProgressView_progressText);
    if (s != null) {
      setProgressText(s);
    } else {
      progressTextView.setVisibility(GONE);
    }
    // The TypedArray is returned for reuse once its one attribute has been read.
    a.recycle();
  }

  /**
   * Setting any text also makes the caption visible, undoing the GONE set when the attribute was
   * absent; the null check skips this when the layout lacked the id.
   */
  public void setProgressText(CharSequence s) {
    if (progressTextView != null) {
      progressTextView.setVisibility(VISIBLE);
      progressTextView.setText(s);
    }
  }

  public void setProgressText(int resid) {
    if (progressTextView != null) {
      progressTextView.setVisibility(VISIBLE);
      progressTextView.setText(resid);
    }
  }

  /**
   * Only toggles visibility, so the loader keeps its space in the layout when shown and gives it
   * up when GONE.
   */
  public void showLoader() {
    if (loaderView != null) loaderView.setVisibility(VISIBLE);
  }

  public void hideLoader() {
    if (loaderView != null) loaderView.setVisibility(GONE);
  }

}
