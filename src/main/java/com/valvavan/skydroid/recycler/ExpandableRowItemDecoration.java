/*
 * Paints a translucent white rectangle over rows after the children are drawn. A row is painted
 * only when its section is an ExpandableCardAdapter and that adapter reports the row's view type
 * as an expanded row. The section for each adapter position is looked up through the
 * StickyHeaderAdapter, which setHeaderAdapter can replace.
 */
package com.valvavan.skydroid.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;

/**
 * a simple item decorator for the expandable card items for supporting a custom background color
 */
public class ExpandableRowItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint backgroundPaint;
    private final Rect bounds;
    @NonNull
    private StickyHeaderAdapter headerAdapter;

    public ExpandableRowItemDecoration(@NonNull StickyHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        backgroundPaint = new Paint();
        // The colour is resolved once through the application singleton instead of through a
        // passed Context.
        backgroundPaint.setColor(SkydroidApplication.getInstance().getResources().getColor(R.color
                .transparent_white));
        bounds = new Rect();
    }

    public void setHeaderAdapter(@NonNull StickyHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Draws nothing when the parent has no children or headerAdapter.getItemCount() is not positive.
        if (parent.getChildCount() <= 0 || headerAdapter.getItemCount() <= 0) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            // Skips children without an adapter position, since the section lookup needs a valid
            // position.
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }


            SectionAdapter adapter = headerAdapter.findSection(pos);

            if (adapter instanceof ExpandableCardAdapter) {
                RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
                // Expansion is checked with viewHolder.getItemViewType() rather than with pos.
                if (((ExpandableCardAdapter) adapter).isExpandedRow(viewHolder.getItemViewType())) {
                    // draw transparent background on top of the expanded item
                    c.save();
                    // The bounds copy the child's layout edges and ignore its translation, so the
                    // tint covers the row's laid-out area.
                    bounds.left = child.getLeft();
                    bounds.top = child.getTop();
                    bounds.right = child.getRight();
                    bounds.bottom = child.getBottom();
                    c.drawRect(bounds, backgroundPaint);
                    c.restore();
                }
            }
        }
    }
}
