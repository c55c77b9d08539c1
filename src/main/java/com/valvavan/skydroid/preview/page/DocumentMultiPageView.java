/*
 * Shows every page of a multi-page document in a zoomable list, whose rows come from
 * DocumentMultiPagePreviewAdapter once setupListView is called. In portrait, top padding centres
 * the first page below the status bar. When that page scrolls up to the minimum padding, the top
 * padding drops to the minimum. Side and bottom padding follow the software navigation bar, and
 * the list's zoom state drives the back-press reset. Shrink pivots, animators and touch toggling
 * are no-ops.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.AbsListView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.ui.ZoomableListView;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.List;

/*
 * A preview page view containing a {@link android.widget.ListView} showing the pages
 * of a multi-page document.
 */
public class DocumentMultiPageView extends AbstractContentPageView {

    private static final String TAG = "DocumentMultiPageView";

    private Context context;
    private ZoomableListView listView;
    private DocumentItem documentItem;
    private int displayMode;
    /**
     * The smallest top padding. It is used in landscape, and in portrait once the first page has
     * scrolled up to it.
     */
    private int minTopPadding;

    public DocumentMultiPageView(Context context, int displayMode, DocumentItem documentItem) {
        super(context);
        this.context = context;
        this.displayMode = displayMode;
        this.documentItem = documentItem;
        this.minTopPadding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);
        // Must run in the constructor, because updatePadding, isContentZoomed and
        // resetContentZoom all use listView. updatePadding first runs from onAttachedToWindow.
        initLayout();
    }

    protected View initLayout() {
        inflate(context, R.layout.preview_multi_page, this);
        listView = (ZoomableListView) findViewById(R.id.previewMultiPageListView);
        // Lets rows draw inside the padding area, so pages scroll through the centring gap instead
        // of being cut off at its edge.
        listView.setClipToPadding(false);
        return this;
    }

    private int getTopPadding() {
        // Landscape uses the minimum padding; portrait centers the first page vertically.
        int paddingTop;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            paddingTop = minTopPadding;
        } else {
            // Screen height minus status bar height minus page height, halved. A 1920 px screen
            // with a 75 px status bar and a 1357 px page gives (1920 - 75 - 1357) / 2 = 244.
            paddingTop = (getScreenDimens().y - DisplayHelper.getInstance().getStatusBarHeight(context)
                    - DocumentItemHelper.getIconHeightForGivenWidth(documentItem, getScreenDimens().x)) / 2;
        }
        return paddingTop;
    }


    public void setupListView() {
        // The list has no adapter until this runs; ContainerPageView calls it right after creating
        // this view.
        listView.setAdapter(new DocumentMultiPagePreviewAdapter(context, displayMode, documentItem));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    View topView = view.getChildAt(0);
                    // Collapses the padding only once. Checking the current padding stops repeated
                    // setPadding calls during scrolling, and the null check covers a list with no
                    // rows laid out.
                    if (topView != null && view.getPaddingTop() != minTopPadding && topView.getTop() <= minTopPadding) {
                        view.setPadding(view.getPaddingLeft(), minTopPadding, view.getPaddingRight(), view.getPaddingBottom());
                    }
                }
            }
        });
    }

    /** Does nothing. */
    @Override
    public void setCustomPivot(float progressFromNeutral, float scaleX) { }

    /** No animators. */
    @Override
    public List<Animator> createAnimators(float progressFromNeutral, float scaleX) {
        return Lists.newArrayList();
    }

    @Override
    protected void updatePadding() {
        listView.setClipChildren(false);

        // Recomputed on every call, so attaching, an orientation change or a configuration change
        // restores a centring top padding that scrolling had collapsed.
        int paddingTop = getTopPadding();

        // The bottom gap, read from the same dimension as minTopPadding.
        int normalPadding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);

        Context context = getContext();
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(context)) {
            // A bottom navigation bar adds its height to the bottom padding, so the last page can
            // scroll clear of it. Side bars instead pad their own side by the bar's width.
            case BOTTOM:
                listView.setPadding(0, paddingTop, 0,
                        normalPadding + DisplayHelper.getInstance().getNavigationBarHeight(context));
                break;
            case LEFT:
                listView.setPadding(DisplayHelper.getInstance().getNavigationBarWidth(context),
                        paddingTop, 0, normalPadding);
                break;
            case RIGHT:
                listView.setPadding(0, paddingTop,
                        DisplayHelper.getInstance().getNavigationBarWidth(context), normalPadding);
                break;
            case NONE:
                // With no navigation bar, only the centering top padding and the normal bottom
                // padding apply.
                listView.setPadding(0, paddingTop, 0, normalPadding);
                break;
        }
    }

    @Override
    protected boolean isContentZoomed() {
        // Backs resetZoomIfZoomed in the base class, so a back press undoes list zoom before
        // anything else handles it.
        return listView.isZoomed();
    }

    @Override
    protected void resetContentZoom() {
        listView.resetZoom();
    }

    @Override
    public void setChildrenTouchEnabled(boolean enabled) {
    }

}
