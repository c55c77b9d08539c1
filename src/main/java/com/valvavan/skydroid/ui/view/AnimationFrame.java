/*
 * Builds a frame holding a vertical layout with two white blocks and fills the blocks from a pool
 * of condensed cluster rows bound from an adapter. Rows up to a split position go to the top block
 * and later rows go to the bottom block. initViews sizes the pool once from the screen height.
 * bindRows rebinds the pool to a window of adapter items, clamps that window near the end of the
 * list, offsets the whole layout by the scroll position, and ends the bottom block with a
 * screen-tall white spacer. reset zeroes the translations of the layout and both blocks and
 * empties the blocks.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.mosaic.adapter.CondensedClusterAdapter;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.List;

public class AnimationFrame extends FrameLayout {
    @Px
    private int rowHeight;
    /**
     * The number of rows needed to cover the available height, rounded up. It sets the pool size
     * and the length of the window that bindRows binds.
     */
    private int visibleRowCount;
    private LinearLayout topLayout;
    private LinearLayout topBlock;
    private LinearLayout bottomBlock;
    private View spacerView;
    /**
     * Defaults to ACTIVITY, and only the CategoryGroup constructor changes it. It must be set
     * before initViews runs, because the row height and the pool views depend on it.
     */
    private CategoryGroup categoryGroup = CategoryGroup.ACTIVITY;

    /**
     * Filled once in initViews and never grown afterwards. bindRows reuses these same views on
     * every call.
     */
    private List<CondensedClusterView> clusterViews = Lists.newArrayList();

    private final static int baseRowSpan = 1;

    public AnimationFrame (Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initViews();
    }

    public AnimationFrame (Context ctx, CategoryGroup categoryGroup) {
        super(ctx);
        // Assigned before initViews so that the row height and the pool views use the requested
        // group instead of the default.
        this.categoryGroup = categoryGroup;
        initViews();
    }

    public AnimationFrame (Context ctx) {
        // The cast picks the AttributeSet constructor, because a bare null would be ambiguous with
        // the CategoryGroup overload.
        this(ctx, (AttributeSet) null);
    }

    public AnimationFrame (Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    private void initViews() {
        topLayout = new LinearLayout(getContext());
        topBlock = new LinearLayout(getContext());
        bottomBlock = new LinearLayout(getContext());
        topLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topBlock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomBlock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        topBlock.setBackgroundColor(getResources().getColor(R.color.white));
        bottomBlock.setBackgroundColor(getResources().getColor(R.color.white));

        topLayout.setOrientation(LinearLayout.VERTICAL);
        topBlock.setOrientation(LinearLayout.VERTICAL);
        bottomBlock.setOrientation(LinearLayout.VERTICAL);

        topLayout.addView(topBlock);
        topLayout.addView(bottomBlock);
        addView(topLayout);

        // The available height is the screen height minus the status bar and getUpSize. For
        // example, 1920 - 75 - 168 = 1677 px.
        int availableHeight = DisplayHelper.getInstance().getScreenSize(getContext()).y -
                DisplayHelper.getInstance().getStatusBarHeight(getContext()) -
                DisplayHelper.getInstance().getUpSize(getContext());
        // ACTIVITY and COLLECTION rows use the up_and_a_half height. Every other group uses
        // up_row_height.
        if (categoryGroup == CategoryGroup.ACTIVITY || categoryGroup == CategoryGroup.COLLECTION) {
            rowHeight = getResources().getDimensionPixelSize(R.dimen.up_and_a_half);
        } else {
            rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.up_row_height);
        }
        // Rounding up gives a partly visible last row its own view. For example, 1677 / 168 =
        // 9.98, which becomes 10.
        visibleRowCount = (int) Math.ceil((double) availableHeight / (double) rowHeight);
        // The bound is inclusive and starts at 0, so the pool holds visibleRowCount + 2 views. For
        // 10 visible rows that is 12 views.
        for (int i = 0; i <= visibleRowCount + 1; i++) {
            clusterViews.add(new CondensedClusterView(getContext(), null, categoryGroup));
        }

        spacerView = new View(getContext());
        spacerView.setBackgroundColor(getResources().getColor(R.color.white));
    }

    public LinearLayout getTopLayout() {
        return topLayout;
    }

    public LinearLayout getTopBlock() {
        return topBlock;
    }

    public LinearLayout getBottomBlock() {
        return bottomBlock;
    }

    public void bindRows(CondensedClusterAdapter adapter, int splitPoint, int startPosition, int scrollPosition, boolean addSpacer) {
        // A non-negative startPosition applies the scroll offset at once. A negative one starts
        // the window at splitPoint and keeps the current translation, unless the end clamp below
        // replaces it.
        if (startPosition >= 0) {
            topLayout.setTranslationY(scrollPosition);
        } else {
            startPosition = splitPoint;
        }

        // When the list is at least a screen long, a start that would run past the end is pulled
        // back to show the last visibleRowCount items. With 30 items and 10 rows, a start of 25
        // becomes 20. Without a software navigation bar the offset also moves up by one row
        // height.
        if (adapter.getItemCount() >= visibleRowCount && startPosition > adapter.getItemCount() - visibleRowCount) {
            startPosition = adapter.getItemCount() - visibleRowCount;
            if (DisplayHelper.getInstance().getSoftwareNavLocation(getContext()) == DisplayHelper.SoftwareNavLocation.NONE) {
                scrollPosition -= rowHeight;
            }
            topLayout.setTranslationY(scrollPosition);
        } else if (adapter.getItemCount() < visibleRowCount) {
            startPosition = 0;
        }

        // The same pool views are added again on every call, so they are detached here first.
        // Adding a view that still has a parent throws.
        bottomBlock.removeAllViews();
        topBlock.removeAllViews();

        // Binds at most visibleRowCount + 1 items from startPosition, stopping at the end of the
        // adapter or when the pool runs out. viewIdx advances for every bound item, including
        // hidden ones.
        for (int idx = startPosition, viewIdx = 0; idx < visibleRowCount + startPosition + 1 && idx < adapter.getItemCount() && viewIdx < clusterViews.size(); idx++) {
            CondensedClusterView view = clusterViews.get(viewIdx);
            view.bind((AbstractDataArray) adapter.getItem(idx), idx);
            viewIdx++;
            if (view.getVisibility() == View.VISIBLE) {
                // An item at exactly splitPoint goes to the top block.
                if (idx <= splitPoint) {
                    topBlock.addView(view);
                } else {
                    bottomBlock.addView(view);
                }
                // Each row's photos start fully transparent.
                view.getPhotoContainer().setAlpha(0f);
                if (addSpacer) {
                    view.showSpacer();
                }
            }
        }
        // The spacer is added again after each removeAllViews and is as tall as the whole screen,
        // so the bottom block always extends below the last row.
        bottomBlock.addView(spacerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getScreenSize(getContext()).y));
        // The left padding equals the navigation bar width only when the software navigation bar
        // is on the left. Otherwise it is set back to 0, which also clears earlier padding.
        setPadding(DisplayHelper.getInstance().getSoftwareNavLocation(getContext()) == DisplayHelper.SoftwareNavLocation.LEFT ? DisplayHelper.getInstance().getNavigationBarWidth(getContext()) : 0, 0, 0, 0);
    }

    /**
     * The pool views stay allocated, so the next bindRows can reuse them.
     */
    public void reset() {
        topLayout.setTranslationY(0);
        bottomBlock.setTranslationY(0);
        topBlock.setTranslationY(0);
        bottomBlock.removeAllViews();
        topBlock.removeAllViews();
    }
}
