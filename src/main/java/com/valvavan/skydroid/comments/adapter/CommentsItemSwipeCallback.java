package com.valvavan.skydroid.comments.adapter;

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
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * Swipe-to-delete for comments. Rows swipe only toward the start, nothing drags, and a red
 * background with a delete label is drawn during the swipe.
 */
public class CommentsItemSwipeCallback extends ItemTouchHelper.Callback {
  private final CommentsAdapter adapter;
  private UpTextView deleteLabel;
  /**
   * Only a default; the constructor always replaces it.
   */
  private float swipeThreshold = 0.33f;

  public CommentsItemSwipeCallback(CommentsAdapter adapter) {
    this.adapter = adapter;
    setupDeleteLabel();

    // Need at least two "threshold icon sizes" swipe before slide triggers deletion.
    Context context = SkydroidApplication.getInstance();
    // Computes the threshold as a fraction of screen width. For example, an up size of 48px on a
    // 1080px-wide screen gives 96 / 1080 ≈ 0.089. The cast makes this a float division rather than
    // an integer one that would give 0.
    swipeThreshold = (float) (DisplayHelper.getInstance().getUpSize(context) * 2) /
        DisplayHelper.getInstance().getScreenSize(context).x;
  }

  private void setupDeleteLabel() {
    Resources resources = SkydroidApplication.getInstance().getResources();

    deleteLabel = new UpTextView(SkydroidApplication.getInstance());

    deleteLabel.setFont("CamphorPro-Bold.ttf");
    deleteLabel.setGravity(Gravity.CENTER);
    deleteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        resources.getDimensionPixelSize(R.dimen.textsize_large));
    deleteLabel.setText(resources.getString(R.string.menu_delete_short));
    deleteLabel.setTextColor(resources.getColor(R.color.white));
    // The label is drawn onto the swipe canvas from its drawing cache, so the cache must stay
    // enabled.
    deleteLabel.setDrawingCacheEnabled(true);
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    int dragFlags = 0;
    int swipeFlags = 0;
    int position;

    if (viewHolder.getAdapterPosition() >= 0) {
      position = viewHolder.getAdapterPosition();
    } else {
      position = viewHolder.getLayoutPosition();
    }

    // only allow swipe-to-delete on posted comments and on comments initiated by the current user
    if (position >= 0 && position < adapter.getDataArray().childrenCount()) {
      // Out-of-range positions get no swipe flags, so that row cannot be swiped.
      Comment comment = adapter.getItem(position);
      if (comment.getState() == Comment.State.POSTED && comment.isInitiator()) {
        swipeFlags |= ItemTouchHelper.START;
      }
    }
    return makeMovementFlags(dragFlags, swipeFlags);
  }

  @Override
  public boolean isLongPressDragEnabled() {
    return false;
  }

  @Override
  public boolean isItemViewSwipeEnabled() {
    return true;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                      RecyclerView.ViewHolder target) {
    // Don't do anything when drag-n-drop happens, comments are naturally sorted by date
    return false;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    // Only asks the adapter, which shows the delete options; the swipe itself removes nothing.
    adapter.onItemDismiss(viewHolder.getAdapterPosition());

  }

  @Override
  public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    return swipeThreshold;
  }



  @Override
  public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
      View view = viewHolder.itemView;

      Paint paint = new Paint();
      Context context = SkydroidApplication.getInstance();

      int iconWidth = DisplayHelper.getInstance().getUpSize(context);
      int alpha = 255;
      int deleteRed = 255;
      int deleteGreenBlue = 63;
      int maxRecoveryShade = 165;

      // The label is laid out to two icon widths by one third of an icon height before its drawing
      // cache is read. The vertical centering below uses that same height.
      deleteLabel.layout(0,
          0,
          iconWidth + iconWidth,
          iconWidth / 3);

      /* The swipe background is only drawn while dragging towards the left (dX <= 0);
          the view itself is faded and translated in either direction. */
      if (dX <= 0) {

        // Constructing a nonlinearly-growing "swipe remnant" gradient, so it shrinks quickly under
        // the smaller entry, but then slowly grows to follow the wider exit.
        float threshold = getSwipeThreshold(viewHolder);
        // The red strip grows with the cube of the swipe ratio. For example, with a 100px
        // threshold and dX = -50, the ratio is 0.5 and the cube is 0.125, giving a 6.25px red
        // strip beside a 43.75px light zone. At dX = -100 or beyond, the whole uncovered area is
        // red.
        float thres = threshold * view.getWidth();
        float absX = Math.abs(dX);
        float swipeRatio = Math.min(1, absX / thres);
        float cube = (float) Math.pow(swipeRatio, 3);

        float recoveryX = view.getRight() + (dX * cube);

        int recoveryRed = deleteRed;
        int recoveryGreen = maxRecoveryShade;
        int recoveryBlue = maxRecoveryShade;
        // Red is drawn from recoveryX to the right edge; the light shade fills the rest of the
        // uncovered area.
        paint.setARGB(alpha, deleteRed, deleteGreenBlue, deleteGreenBlue);

        // Background for the swipe-uncovered portion:
        canvas.drawRect(recoveryX,
            (float) view.getTop(),
            (float) view.getRight(),
            (float) view.getBottom(),
            paint);

        // Background for the "recovery zone", between the leading edge and the gradient:
        paint.setARGB(alpha, recoveryRed, recoveryGreen, recoveryBlue);
        canvas.drawRect(view.getRight() + dX,
            (float) view.getTop(),
            recoveryX,
            (float) view.getBottom(),
            paint);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.up_row_height) / 3;

        // Vertically center the label in the item view when it is available:
        int vertOffset = padding;
        if (viewHolder instanceof SimpleViewHolder) {
          SimpleViewHolder simpleViewHolder = (SimpleViewHolder) viewHolder;
          // Centers a label one third of an icon tall. For example, a 144px row with 48px icons
          // gives (144 - 16) / 2 = 64.
          vertOffset = (simpleViewHolder.getView().getHeight() - iconWidth / 3) / 2;
        }

        // The label is drawn flush with the item's right edge.
        canvas.drawBitmap(deleteLabel.getDrawingCache(),
            (float) view.getRight() - deleteLabel.getWidth(),
            (float) view.getTop() + vertOffset,
            null);

      }

      // Fade and translate the view along with the swipe:
      float viewAlpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
      // Opacity falls linearly to 0 at a swipe of the full item width. This happens in either
      // direction, even though the background is drawn only for leftward swipes.
      viewHolder.itemView.setAlpha(viewAlpha);
      viewHolder.itemView.setTranslationX(dX);
    } else {
      // Non-swipe states such as drag keep the default drawing.
      super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
  }
}
