/*
 * Sets up swipe-to-remove for a RecyclerView list through ItemTouchHelper. Rows can be swiped only
 * toward the start edge, and a finished swipe is forwarded to the ItemTouchHelperAdapter's
 * onItemDismiss with the row's adapter position. The constructor computes the swipe threshold once
 * from the display helper's up size and the screen width. onChildDraw reuses that threshold to
 * shape a two-part background behind the row. One off-screen UpTextView, built once in setUpLabel
 * with its drawing cache enabled, is drawn as a bitmap label on every swipe frame.
 */
package com.valvavan.skydroid.collections;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.ItemTouchHelperAdapter;
import com.valvavan.skydroid.util.DisplayHelper;

public class RemoveUserItemSwipeCallback extends ItemTouchHelper.Callback {

  private final ItemTouchHelperAdapter adapter;
  private UpTextView deleteLabel;
  /**
   * The fraction of the row width that a swipe must pass to count. The constructor always replaces
   * the 0.33 initial value.
   */
  private float swipeThreshold = 0.33f;

  public RemoveUserItemSwipeCallback(ItemTouchHelperAdapter adapter) {
    this.adapter = adapter;
    setUpLabel();

    SkydroidApplication app = SkydroidApplication.getInstance();
    // The threshold is twice the up size divided by the screen width. For example, an up size of
    // 120 px on a 1080 px wide screen gives 240/1080, about 0.22. Casting the numerator to float
    // makes the division fractional instead of truncating to zero.
    swipeThreshold =
        (float) (2 * DisplayHelper.getInstance().getUpSize(app))
            / DisplayHelper.getInstance().getScreenSize(app).x;
  }

  private void setUpLabel() {
    Resources res = SkydroidApplication.getInstance().getResources();
    deleteLabel = new UpTextView(SkydroidApplication.getInstance());
    deleteLabel.setFont("CamphorPro-Bold.ttf");
    deleteLabel.setGravity(Gravity.CENTER);
    deleteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.textsize_large));
    deleteLabel.setText(res.getString(R.string.menu_remove));
    deleteLabel.setTextColor(res.getColor(R.color.white));
    // With the drawing cache on, onChildDraw can read the label as a bitmap through
    // getDrawingCache.
    deleteLabel.setDrawingCacheEnabled(true);
  }

  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    return swipeThreshold;
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Drag flags are zero and the only swipe flag is START, so rows swipe toward the start edge
    // only and never drag.
    return makeMovementFlags(0, ItemTouchHelper.START);
  }

  @Override
  public boolean onMove(
      RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
    adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    adapter.onItemDismiss(viewHolder.getAdapterPosition());
  }

  @Override
  public void onChildDraw(
      final Canvas c,
      RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder,
      float dX,
      float dY,
      int actionState,
      boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      View itemView = viewHolder.itemView;
      Paint p = new Paint();

      Context context = SkydroidApplication.getInstance();
      int size = DisplayHelper.getInstance().getUpSize(context);
      // The label is laid out on every frame at two up sizes wide and one third of an up size
      // tall. That layout gives getWidth the value used below to right-align the label.
      deleteLabel.layout(0, 0, 2 * size, size / 3);

      // Only swipes with dX zero or negative get the background and label. The alpha and
      // translation below are applied for any dX.
      if (dX <= 0) {
        // Draw background
        float threshold = getSwipeThreshold(viewHolder);
        float swipeBackLength = itemView.getWidth() * threshold;
        // The background split uses the swipe distance divided by the threshold distance, clamped
        // to 1 and then cubed. Example: a 1080 px row with threshold 0.22 gives about 240 px. dX
        // of -120 gives 0.5, cubed 0.125, so the first fill covers the last 15 px of the row and
        // the second fill covers the other 105 px. From dX -240 onward the first fill covers the
        // whole exposed strip and the second fill is empty.
        float boundary = Math.abs(dX) / swipeBackLength;
        boundary = Math.min(1, boundary);
        boundary = itemView.getRight() + (float) Math.pow(boundary, 3) * dX;
        p.setARGB(255, 0xFF, 0x3F, 0x3F);
        c.drawRect(
            boundary,
            (float) itemView.getTop(),
            (float) itemView.getRight(),
            (float) itemView.getBottom(),
            p);
        p.setARGB(255, 0xFF, 0xA5, 0xA5);
        c.drawRect(
            (float) itemView.getRight() + dX,
            (float) itemView.getTop(),
            boundary,
            (float) itemView.getBottom(),
            p);

        // Draw items
        c.drawBitmap(
            deleteLabel.getDrawingCache(),
            itemView.getRight() - deleteLabel.getWidth(),
            itemView.getTop() + context.getResources().getDimensionPixelSize(R.dimen.up_row_height)
                / 3,
            null);
      }

      // The row fades in proportion to swipe distance. For example, dX of -120 on a 1080 px row
      // leaves alpha at about 0.89.
      final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
      viewHolder.itemView.setAlpha(alpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      // All other action states use ItemTouchHelper's default drawing.
      super.onChildDraw(
          c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }

  @Override
  public boolean isLongPressDragEnabled() {
    // Long-press drag is off, consistent with the zero drag flags.
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }
}
