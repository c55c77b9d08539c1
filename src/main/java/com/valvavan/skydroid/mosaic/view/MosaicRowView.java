/*
 * Arranges its visible children left to right in a single row and lets that row collapse inside an
 * expandable card list. onMeasure measures each child against the width already taken by earlier
 * children, and onLayout then places them side by side from the padding corner. prepareCollapse
 * strips bottom padding and taps from item views, then calls hideOverlays.
 */
package com.valvavan.skydroid.mosaic.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.util.ViewHolderUtil;
import com.valvavan.skydroid.util.ViewUtil;

/**
 * Displays a single row of a mosaic.
 */
public class MosaicRowView extends ViewGroup implements ExpandableCardAdapter.ICustomExpandableListRow {

  public MosaicRowView(Context context) {
    this(context, null);
  }

  public MosaicRowView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MosaicRowView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The LayoutTransition animates children as they are added, removed or change visibility, so
    // hidden overlays fade rather than vanish.
    setLayoutTransition(new LayoutTransition());
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    int x = 0, h = Integer.MAX_VALUE;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Passing x as the width already used leaves less room for each later child; GONE children
      // are skipped and take neither width nor height.
      measureChildWithMargins(child, widthMeasureSpec, x, heightMeasureSpec, 0);
      x += ViewUtil.getMeasuredWidthWithMargins(child);
      // The row follows the shortest visible child; children of 120 and 90 pixels give 90.
      h = Math.min(child.getMeasuredHeight(), h);
    }

    // With no visible children h stays at MAX_VALUE, so the content height is 0 plus padding; any
    // non-zero size in the parent's height spec overrides this, whatever the spec mode.
    int myHeight = h == Integer.MAX_VALUE ? 0 : h;
    myHeight += getPaddingTop() + getPaddingBottom();
    myHeight = parentHeight > 0 ? parentHeight : myHeight;

    setMeasuredDimension(width, myHeight);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int x = getPaddingLeft(), y = getPaddingTop();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Each child keeps its measured size, and x advances by ViewUtil.getWidthWithMargins so the
      // next child starts past this one's margins.
      ViewUtil.layoutWithMargins(child, x, y, child.getMeasuredWidth(), child.getMeasuredHeight());
      x += ViewUtil.getWidthWithMargins(child);
    }
  }

  @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
    // MarginLayoutParams are needed because measureChildWithMargins reads each child's params as
    // MarginLayoutParams.
    return new MarginLayoutParams(getContext(), attrs);
  }

  @Override protected LayoutParams generateDefaultLayoutParams() {
    return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  public void hideOverlays() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      View additionalInfoOverlay = ViewHolderUtil.findCachedView(child, R.id.additionalInfoOverlay);
      View owner = ViewHolderUtil.findCachedView(child, R.id.owner);
      if (additionalInfoOverlay != null) {
        additionalInfoOverlay.setVisibility(View.GONE);
      }
      if (owner != null) {
        owner.setVisibility(View.GONE);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override public int getCollapsedHeight() {
    // The collapsed height is the R.dimen.up dimension converted to whole pixels.
    return getContext().getResources().getDimensionPixelSize(R.dimen.up);
  }

  @Override public void prepareCollapse() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), 0);
      if (child instanceof MosaicRowItemView) {
        MosaicRowItemView rowItemView = (MosaicRowItemView) child;
        rowItemView.getImageView().setOnClickListener(null);
        rowItemView.getImageView().setOnLongClickListener(null);
        rowItemView.getImageView().setEnabled(false);
      }
    }

    hideOverlays();
  }

}
