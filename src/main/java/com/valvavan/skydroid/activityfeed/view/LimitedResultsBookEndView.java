/*
 * Frame layout that inflates a card layout into itself and shows one localized message, set by
 * string resource id, in its message text view.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * A view which displays a limited results message.
 */
public class LimitedResultsBookEndView extends FrameLayout {

  private final UpTextView messageView;

  public LimitedResultsBookEndView(final Context context) {
    this(context, null);
  }

  public LimitedResultsBookEndView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LimitedResultsBookEndView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    inflate(context, R.layout.card_limited_results_book_end, this);
    // Looked up once, after inflation; setMessage relies on the inflated layout holding the
    // message id.
    messageView = (UpTextView) findViewById(R.id.message);
  }

  public void setMessage(@StringRes int messageResId) {
    messageView.setText(messageResId);
  }
}
