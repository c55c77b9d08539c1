/*
 * Share tile that adds a numeric badge at the bottom-right corner of the icon. The badge is a
 * UpTextView built in code and added to the parent's icon frame during construction, after the
 * parent has inflated its layout. setCount shows it for positive counts and hides it otherwise.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class ShareTargetWithCountView extends ShareTargetView {
  private final UpTextView countView;

  public ShareTargetWithCountView(Context context) {
    this(context, null);
  }

  public ShareTargetWithCountView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ShareTargetWithCountView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    countView = new UpTextView(context);
    styleBadge(countView);
  }

  private void styleBadge(UpTextView countView) {
    countView.setFont("CamphorPro-Bold.ttf");
    countView.setBackground(getResources().getDrawable(R.drawable.squircle_dark));
    countView.setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
    // COMPLEX_UNIT_PX is used because getDimensionPixelSize has already converted the dimension to
    // pixels.
    countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textsize_small));

    int badgeSize = getResources().getDimensionPixelSize(R.dimen.three_eighths_up);
    int badgeOffset = getResources().getDimensionPixelSize(R.dimen.one_eighth_up);
    // Equal minimum width and height give short numbers a badge at least three_eighths_up square;
    // longer numbers widen it.
    countView.setMinimumWidth(badgeSize);
    countView.setMinimumHeight(badgeSize);

    int badgePadding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);
    countView.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);

    countView.setGravity(Gravity.CENTER);

    FrameLayout.LayoutParams badgeLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Anchored to the bottom-right of the icon frame and pulled in from the right edge by
    // one_eighth_up.
    badgeLayout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    badgeLayout.rightMargin = badgeOffset;

    getIconFrame().addView(countView, badgeLayout);
  }

  public void setCount(int count) {
    // Zero or negative hides the badge instead of showing 0.
    if (count > 0) {
      countView.setText(String.valueOf(count));
      countView.setVisibility(VISIBLE);
    } else {
      countView.setVisibility(GONE);
    }
  }
}
