/*
 * Separates expandable card sections by reserving a strip below the last item of each qualifying
 * section. That strip is painted light gray, with a shadow gradient along each edge.
 * getItemOffsets and onDraw use the same isLastInSection test, so space is reserved and painted
 * for exactly the same items. The StickyHeaderAdapter resolves which section a position falls in,
 * and it can be swapped with setHeaderAdapter.
 */
package com.valvavan.skydroid.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

public class CardPaddingDecorator extends RecyclerView.ItemDecoration {
    /**
     * Read once, when the class loads, from the application's resources. It is shared by every
     * instance and serves as both the offset and the painted strip height.
     */
    private static final int PADDING = SkydroidApplication.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.half_up);
    private final Paint dividerPaint;
    private final Drawable shadowDrawable;
    private final Rect bounds;
    @NonNull
    private Context context;
    @NonNull
    private StickyHeaderAdapter headerAdapter;

    public CardPaddingDecorator(@NonNull Context context, @NonNull StickyHeaderAdapter headerAdapter) {
        this.context = context;
        this.headerAdapter = headerAdapter;
        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(R.color.light_gray));
        shadowDrawable = context.getResources().getDrawable(R.drawable.card_shadow_gradient);
        bounds = new Rect();
    }

    public void setHeaderAdapter(@NonNull StickyHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        if (isLastInSection(pos)) {
            outRect.bottom = PADDING;
        } else {
            // Every item that does not end a qualifying section gets zero offsets on all sides.
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (parent.getChildCount() <= 0 || headerAdapter.getItemCount() <= 0) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (pos == RecyclerView.NO_POSITION || !isLastInSection(pos)) {
                continue;
            }

            int height = PADDING;
            // Adding translationY keeps the strip attached to a child that is moving. The + 0.5f
            // rounds positive translations to the nearest pixel before the int cast.
            int top = child.getBottom() + (int) (child.getTranslationY() + 0.5f);

            bounds.set(parent.getLeft(), top, parent.getRight(), top + height);

            //draw divider
            c.drawRect(bounds, dividerPaint);

            // draw shadow on divider bottom
            shadowDrawable
                    .setBounds(bounds.left, bounds.top, bounds.right, bounds.top + context
                            .getResources()
                            .getDimensionPixelSize(R.dimen.card_padding_bottom_shadow_height));
            shadowDrawable.draw(c);

            //draw shadow on divider top
            c.save();
            // rotate 180 deg
            c.rotate(180,
                    bounds.centerX(),
                    bounds.centerY());

            // Under the 180° rotation about the strip's centre, a rectangle starting at bounds.top
            // ends up along the strip's lower edge with its gradient flipped. This lets one
            // drawable shade both edges. The restore below undoes the rotation before the next
            // child is drawn.
            int shadowTopBottom = bounds.top + context.getResources().getDimensionPixelSize(R
                    .dimen.card_padding_top_shadow_height);
            shadowDrawable.setBounds(bounds.left, bounds.top, bounds.right, shadowTopBottom);

            shadowDrawable.draw(c);
            c.restore();
        }
    }

    // is the adapter section (the wrapped one inside StickyHeaderAdapter) last view and is it
    // part of a card
    private boolean isLastInSection(int pos) {
        SectionAdapter adapter = headerAdapter.findSection(pos);
        int sectionItem = headerAdapter.getOffsetInSection(pos);

        // Example: in a footer-enabled expandable section with 3 items, only offset 2 matches. An
        // empty section never matches because of the count check.
        return adapter != null && adapter.isFooterEnabled()
                && adapter.isExpandable()
                && adapter.getItemCount() > 0
                && sectionItem == adapter.getItemCount() - 1;
    }
}
