/*
 * Reserves room for and draws the section headers of a StickyRecyclerHeadersAdapter. It combines
 * the timehop library's header cache, renderer and dimension calculator with
 * HeaderPositionCalculatorCustom, which decides where headers start and where they are drawn.
 * getItemOffsets pushes each item that starts a header down, or right, by the header's size.
 * onDrawOver then draws a header over each such child, and a sticky one over the first child,
 * recording each drawn rectangle by adapter position. Those rectangles, valid until the next draw,
 * are what findHeaderPosition hit-tests for StickyRecyclerHeadersTouchListenerCustom. The
 * constructors chain so that the cache, renderer and calculator share one orientation provider.
 */
package com.valvavan.skydroid.recycler;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.caching.HeaderProvider;
import com.timehop.stickyheadersrecyclerview.caching.HeaderViewCache;
import com.timehop.stickyheadersrecyclerview.calculation.DimensionCalculator;
import com.timehop.stickyheadersrecyclerview.rendering.HeaderRenderer;
import com.timehop.stickyheadersrecyclerview.util.LinearLayoutOrientationProvider;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

/**
 * Takes a {@link android.support.v7.widget.RecyclerView.Adapter} that implements {@link com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter} and uses it
 * to create section headers in a RecyclerView every time the value in the Adapter changes.
 * <br/>
 * <br/>
 * The Decoration can then be added to a RecyclerView using <code>recyclerView.addItemDecoration(decoration);</code>
 */
public class StickyRecyclerHeadersDecorationCustom extends RecyclerView.ItemDecoration {
    private StickyRecyclerHeadersAdapter adapter;
    /**
     * Screen bounds of the headers drawn in the last onDrawOver, keyed by adapter position.
     */
    private final SparseArray<Rect> headerRects = new SparseArray<Rect>();

    private HeaderProvider headerProvider;
    private final OrientationProvider orientationProvider;
    private final HeaderRenderer headerRenderer;
    private final DimensionCalculator dimensionCalculator;
    /**
     * Not final because setAdapter replaces it together with the header cache.
     */
    private HeaderPositionCalculatorCustom headerPositionCalculator;

    /**
     * @param adapter The adapter which provides the headers
     */
    public StickyRecyclerHeadersDecorationCustom(StickyRecyclerHeadersAdapter adapter) {
        this(adapter, new LinearLayoutOrientationProvider(), new DimensionCalculator());
    }

    private StickyRecyclerHeadersDecorationCustom(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider, DimensionCalculator dimensionCalculator) {
        this(adapter, orientationProvider, dimensionCalculator, new HeaderRenderer(orientationProvider), new HeaderViewCache(adapter, orientationProvider));
    }

    private StickyRecyclerHeadersDecorationCustom(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider, DimensionCalculator dimensionCalculator,
                                            HeaderRenderer headerRenderer, HeaderProvider headerProvider) {
        this(adapter, headerRenderer, orientationProvider, dimensionCalculator, headerProvider, new HeaderPositionCalculatorCustom(adapter, headerProvider, orientationProvider, dimensionCalculator));
    }

    private StickyRecyclerHeadersDecorationCustom(StickyRecyclerHeadersAdapter adapter, HeaderRenderer headerRenderer, OrientationProvider orientationProvider,
                                            DimensionCalculator dimensionCalculator, HeaderProvider headerProvider, HeaderPositionCalculatorCustom headerPositionCalculator) {
        this.adapter = adapter;
        this.headerProvider = headerProvider;
        this.orientationProvider = orientationProvider;
        this.headerRenderer = headerRenderer;
        this.dimensionCalculator = dimensionCalculator;
        this.headerPositionCalculator = headerPositionCalculator;
    }

    /**
     * Sets the Adapter used to populate this item decoration with headers.
     *
     * @param adapter The {@link com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter} that provides the
     *                data for the headers.
     */
    public void setAdapter(StickyRecyclerHeadersAdapter adapter) {
        this.adapter = adapter;
        // The cache and the position calculator are both tied to the adapter, so both are rebuilt,
        // and rectangles from the old adapter are dropped.
        this.headerProvider = new HeaderViewCache(adapter, orientationProvider);
        this.headerPositionCalculator = new HeaderPositionCalculatorCustom(adapter, headerProvider,
                orientationProvider, dimensionCalculator);
        clearHeaderRects();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The adapter position already takes pending changes into account, also while the layout
        // before an item animation runs, so it is tested as it is against the adapter's headers.
        if (headerPositionCalculator.isHeaderPosition(position)) {
            View header = getHeaderView(parent, position);
            int orientation = orientationProvider.getOrientation(parent);
            applyOffsetToRect(outRect, header, orientation);
        }
    }

    private void applyOffsetToRect(Rect outRect, View header, int orientation) {
        // The offset replaces, rather than adds to, the top or left of outRect. Example: a 48 px
        // tall header with 4 px top and 2 px bottom margins gives a top offset of 54 in a vertical
        // list.
        Rect offset = new Rect(); dimensionCalculator.initMargins(offset, header);
        if (orientation == OrientationHelper.VERTICAL) {
            outRect.top = header.getHeight() + offset.top + offset.bottom;
        } else {
            outRect.left = header.getWidth() + offset.left + offset.right;
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        // Rectangles are rebuilt every frame, so hit tests only match headers drawn in the latest
        // pass.
        headerRects.clear();
        if (hasNoItems(parent)) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            // _position is the child's index on screen and position its adapter position; only
            // child index 0 can carry the sticky header.
            int _position = i;

            View view = parent.getChildAt(_position);
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            if (shouldDrawHeader(_position, position)) {

                View header = headerProvider.getHeader(parent, position);
                Rect headerOffset = headerPositionCalculator.getHeaderBounds(parent, header, view, isStickyHeader(_position, position));
                headerRenderer.drawHeader(parent, canvas, header, headerOffset);
                // If two drawn headers share an adapter position, the later one replaces the
                // earlier rectangle.
                headerRects.put(position, headerOffset);
            }
        }
    }

    protected boolean hasNoItems(RecyclerView parent) {
        return parent.getChildCount() <= 0 || adapter.getItemCount() <= 0;
    }

    protected boolean shouldDrawHeader(int _position, int position) {
        return isStickyHeader(_position, position) || headerPositionCalculator.isHeaderPosition(position);
    }

    protected boolean isStickyHeader(int _position, int position) {
        // A header id below zero means no sticky header, as StickyHeaderAdapter returns for
        // positions without a section or for sections with a negative id.
        return _position <= 0 && adapter.getHeaderId(position) >= 0;
    }

    protected StickyRecyclerHeadersAdapter getAdapter() {
        return adapter;
    }

    protected SparseArray<Rect> getHeaderRects() {
        return headerRects;
    }

    public int findHeaderPosition(int x, int y) {
        // SparseArray keys are kept in ascending order, so where rectangles overlap, the header
        // with the lowest adapter position wins.
        for (int i = 0; i < headerRects.size(); i++) {
            Rect rect = headerRects.get(headerRects.keyAt(i));
            if (rect.contains(x, y)) {
                return headerRects.keyAt(i);
            }
        }

        return RecyclerView.NO_POSITION;
    }

    public View getHeaderView(RecyclerView parent, int position) {
        return headerProvider.getHeader(parent, position);
    }

    /**
     * Clears the header view cache. Headers will be recreated and rebound on the next draw.
     */
    public void clearHeaderCache() {
        headerProvider.invalidate();
    }

    /**
     * Clears the cache of where the headers are drawn. These are recalculated on the next draw.
     */
    public void clearHeaderRects() {
        headerRects.clear();
    }
}
