/*
 * Works out where sticky section headers are drawn in a linear RecyclerView, in either
 * orientation. The pinned edge is measured from the list's padding when its layout manager clips
 * to padding. A header position is where a non-negative header id first appears or changes.
 * getHeaderBounds starts from the rectangle just before the first visible item of a section. For
 * the first header, it then checks whether the next section's header overlaps it and, if so,
 * shifts it so the incoming header pushes it out. Header views come from headerProvider and their
 * margins from dimensionCalculator.
 */
package com.valvavan.skydroid.recycler;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.caching.HeaderProvider;
import com.timehop.stickyheadersrecyclerview.calculation.DimensionCalculator;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

/**
 * this alternative HeaderPositionCalculator calculates with padding of the RecyclerView
 */
public class HeaderPositionCalculatorCustom {

    /**
     * Supplies the item count and the header ids that group positions into sections.
     */
    private final StickyRecyclerHeadersAdapter adapter;
    private final OrientationProvider orientationProvider;
    private final HeaderProvider headerProvider;
    private final DimensionCalculator dimensionCalculator;

    public HeaderPositionCalculatorCustom(StickyRecyclerHeadersAdapter adapter, HeaderProvider
            headerProvider, OrientationProvider orientationProvider, DimensionCalculator
            dimensionCalculator) {
        this.adapter = adapter;
        this.headerProvider = headerProvider;
        this.orientationProvider = orientationProvider;
        this.dimensionCalculator = dimensionCalculator;
    }

    public boolean isHeaderPosition(int position) {
        if (isOutOfBounds(position)) {
            return false;
        } else {
            // Example: with ids [5, 5, 7, -1], positions 0 and 2 are header positions. Position 1
            // repeats its predecessor's id, position 3 has a negative id, and positions -1 and 4
            // are out of bounds.
            long headerId = adapter.getHeaderId(position);
            if (headerId < 0) {
                return false;
            } else {
                return position == 0 || headerId != adapter.getHeaderId(position - 1);
            }
        }
    }

    private boolean isOutOfBounds(int position) {
        return position < 0 || position >= adapter.getItemCount();
    }

    public Rect getHeaderBounds(RecyclerView recyclerView, View header, View firstView, boolean
            firstHeader) {
        int orientation = orientationProvider.getOrientation(recyclerView);
        Rect headerMargins = calculateHeaderBounds(recyclerView, header, firstView, orientation);

        // Only the first header can be pushed; every other header keeps its base bounds.
        if (firstHeader && isHeaderOverlapping(recyclerView, header)) {
            View nextChild = findChildBelowHeader(recyclerView, header);
            int nextChildPosition = recyclerView.getChildAdapterPosition(nextChild);
            View nextHeader = headerProvider.getHeader(recyclerView, nextChildPosition);
            adjustForPushing(recyclerView, orientation, headerMargins, header, nextChild,
                    nextHeader);
        }

        return headerMargins;
    }

    private Rect calculateHeaderBounds(RecyclerView recyclerView, View header, View firstView, int
            orientation) {
        Rect dimensions = new Rect(); dimensionCalculator.initMargins(dimensions, header);
        int translationY;
        int translationX;
        if (orientation == LinearLayoutManager.VERTICAL) {
            translationX = firstView.getLeft() + dimensions.left;
            // Example with zero margins, top padding 16 and clipping to padding: a 50 px header
            // above a first item at top 300 sits at max(250, 16) = 250. When that item scrolls up
            // to top 40, the header sits at max(-10, 16) = 16, pinned below the padding. The first
            // view's translationY is added after the max.
            translationY = (int) (Math.max(firstView.getTop() - header.getHeight() - dimensions
                    .bottom, getTopOffset(recyclerView) + dimensions.top) +
                    firstView.getTranslationY());
        } else {
            // Horizontal mirror of the vertical case: the header sits just left of the first view,
            // but never further left than the left offset.
            translationX = Math.max(firstView.getLeft() - header.getWidth() - dimensions.right,
                    getLeftOffset(recyclerView) +
                            dimensions.left);
            translationY = firstView.getTop() + dimensions.top;
        }
        return new Rect(translationX,
                translationY,
                translationX + header.getWidth(),
                translationY + header.getHeight());
    }

    private boolean isHeaderOverlapping(RecyclerView recyclerView, View currentHeader) {
        View nextChild = findChildBelowHeader(recyclerView, currentHeader);
        int nextHeaderPosition = recyclerView.getChildAdapterPosition(nextChild);
        // A child with no adapter position cannot bring an overlapping header.
        if (nextHeaderPosition == RecyclerView.NO_POSITION) {
            return false;
        }

        if (nextHeaderPosition > 0) {
            if (isHeaderPosition(nextHeaderPosition)) {
                View nextHeader = headerProvider.getHeader(recyclerView, nextHeaderPosition);
                Rect nextDimensions = new Rect(); dimensionCalculator.initMargins(nextDimensions, nextHeader);
                Rect currentMargins = new Rect(); dimensionCalculator.initMargins(currentMargins, currentHeader);
                int orientation = orientationProvider.getOrientation(recyclerView);
                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Example with zero margins: next child at top 100 and a 50 px next header
                    // give topOfNext = 50. A current header bottom of 50 plus top padding 16 gives
                    // 66, and 50 < 66 means overlap. With the next child at 150, topOfNext is 100
                    // and there is no overlap. Padding is read directly here, not through
                    // getTopOffset.
                    int topOfNext = nextChild.getTop() - nextDimensions.bottom - nextHeader
                            .getHeight() -
                            nextDimensions.top;
                    int bottomOfCurrent = recyclerView.getPaddingTop() + currentHeader.getBottom
                            () + currentMargins.top + currentMargins.bottom;
                    return topOfNext < bottomOfCurrent;
                } else {
                    int leftOfNext = nextChild.getLeft() - nextDimensions.right - nextHeader
                            .getWidth() -
                            nextDimensions.left;
                    int rightOfCurrent = recyclerView.getPaddingLeft() + currentHeader.getRight() +
                            currentMargins.left + currentMargins.right;
                    return leftOfNext < rightOfCurrent;
                }
            }
        }

        return false;
    }

    private void adjustForPushing(RecyclerView recyclerView, int orientation, Rect headerMargins,
                                  View currentHeader, View nextChild, View nextHeader) {
        Rect nextDimensions = new Rect(); dimensionCalculator.initMargins(nextDimensions, nextHeader);
        Rect currentMargins = new Rect(); dimensionCalculator.initMargins(currentMargins, currentHeader);
        if (orientation == LinearLayoutManager.VERTICAL) {
            int topOffset = getTopOffset(recyclerView) + currentMargins.top + currentMargins.bottom;
            // Example: top offset 16, zero margins, next child at 100 and both headers 50 px give
            // shiftAmount = 100 − 50 − 50 − 16 = −16. That is below 16, so the top moves up by 16.
            // With the next child at 150, the shift is 34 and the bounds stay unchanged.
            int shiftAmount = nextChild.getTop() - nextHeader.getHeight() - nextDimensions.bottom
                    - nextDimensions.top
                    - currentHeader.getHeight() - topOffset;
            if (shiftAmount < topOffset) {
                headerMargins.top += shiftAmount;
            }
        } else {
            int leftOffset = getLeftOffset(recyclerView) + currentMargins.left + currentMargins
                    .right;
            int shiftAmount = nextChild.getLeft() - nextHeader.getWidth() - nextDimensions.right -
                    nextDimensions.left
                    - currentHeader.getWidth() - leftOffset;
            if (shiftAmount < leftOffset) {
                headerMargins.left += shiftAmount;
            }
        }

    }

    /**
     * Returns the first child, in child order, that isUnderHeader rejects, or null if every child
     * is under the header.
     */
    private View findChildBelowHeader(RecyclerView recyclerView, View currentHeader) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int orientation = orientationProvider.getOrientation(recyclerView);
            if (!isUnderHeader(recyclerView, child, currentHeader, orientation)) {

                return child;
            }
        }

        return null;
    }

    private boolean isUnderHeader(RecyclerView recyclerView, View child, View header, int
            orientation) {
        RecyclerView.LayoutParams childParams = (RecyclerView.LayoutParams) child
                .getLayoutParams();
        Rect dimensions = new Rect(); dimensionCalculator.initMargins(dimensions, header);
        int adapterPosition = recyclerView.getChildAdapterPosition(child);
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return false;
        }

        // A reference comparison: a child counts only when headerProvider returns this same View
        // instance for its position, which means it belongs to this header's section.
        View currentHeader = headerProvider.getHeader(recyclerView, adapterPosition);
        if (currentHeader == header) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // A child whose top, minus its top margin, lies beyond the header's bottom plus
                // the header margins has cleared the header.
                if (child.getTop() - childParams.topMargin > header.getBottom() + dimensions
                        .bottom +
                        dimensions.top) {
                    return false;
                }
            } else {
                if (child.getLeft() - childParams.leftMargin > header.getRight() + dimensions
                        .right +
                        dimensions.left) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Padding counts only when the layout manager's getClipToPadding() is true. Otherwise the offset is 0.
     * getLeftOffset follows the same rule.
     */
    private int getTopOffset(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager().getClipToPadding()) {
            return recyclerView.getPaddingTop();
        }
        return 0;
    }

    private int getLeftOffset(RecyclerView recyclerView) {
        if (recyclerView.getLayoutManager().getClipToPadding()) {
            return recyclerView.getPaddingLeft();
        }
        return 0;
    }
}
