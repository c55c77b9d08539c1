/*
 * Shows an activity cluster as one row that displays upload progress through an
 * UploadProgressPresenter; a tap on the row's expansion control expands it through an external
 * listener. bindItem builds a new presenter only when the row is bound to a different cluster than
 * the one it already shows, and it releases the previous presenter first, so the adapter holds at
 * most one. The presenter is also released when its own view is recycled or the header adapter is
 * cleared. While a presenter exists the adapter refuses selection. Expansion is reported to the
 * listener, keyed by hashCode, only when the cluster has children.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.analytics.ActivityFeedAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.view.CondensedProgressClusterView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.IExpandableAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * Adapter that shows an {@link ActivityCluster} as a {@link CondensedProgressClusterView} that displays
 * upload progress.
 */
public class CondensedProgressActivityAdapter extends AbstractDataArrayAdapter<DocumentItem> implements IExpandableAdapter {

    // The id to be used with the CondensedProgressClusterView.
    private static final int PROGRESS_VIEW_TYPE = 100026;
    private static final List<Integer> viewTypes = ImmutableList.of(PROGRESS_VIEW_TYPE);

    /**
     * The presenter driving the bound view; it is null before the first bind and after
     * releasePresenter, and allowsSelection depends on that.
     */
    private UploadProgressPresenter progressPresenter;

    private SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener = new SelectionHelper.OnClusteredItemSelectedListener()
    {
        @Override
        public void onItemSelected(View view, int position, int selectedIndex, DocumentItem item) {
            // do nothing
        }

        @Override
        public void onClusterSelected(int selectedIndex, List<? extends DocumentItem> selection) {
            // do nothing
        }

        // Called from the expansion click handler: when not expanded it calls expand(), otherwise
        // it calls collapse() if canExpand() permits.
        @Override
        public void onItemSelectedInArray(View view, int position, int selectedIndex, DocumentItem item, DataArray array) {
            if (!isExpanded()) {
                expand();
            } else {
                if (canExpand()) {
                    collapse();
                }
            }
        }
    };

    private final ExpandableCardAdapter.OnAdapterExpandedListener expandedListener;

    /**
     * The expand listener is required here; the cluster itself is the data array, with no separate
     * item list.
     */
    public CondensedProgressActivityAdapter(Context context, ActivityCluster activityCluster, @NonNull ExpandableCardAdapter.OnAdapterExpandedListener expandedListener, int sectionIndex) {
        super(context, activityCluster, null, sectionIndex);
        this.expandedListener = expandedListener;
    }

    @Override
    public long getItemId(int position) {
        // Uses the cluster's activity id as the row id, so the id stays the same across rebinds of
        // the same activity; this needs an ActivityCluster data array.
        return ((ActivityCluster) getDataArray()).getActivityId().getValue();
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        CondensedProgressClusterView view = new CondensedProgressClusterView(parent.getContext(), getSelectionListener(), CategoryGroup.ACTIVITY);
        // Fills the parent's width and wraps the content's height, using AbsListView layout
        // params.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SimpleViewHolder<View>(view);
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, final int position) {
        View view = viewHolder.getView();
        if (view instanceof CondensedProgressClusterView) {
            CondensedProgressClusterView ccv = (CondensedProgressClusterView) view;
            // Rebinding the same cluster keeps the existing presenter and view state. Only a
            // different cluster clears the view and starts over, so repeated rebinds do not
            // restart progress tracking.
            if (!getDataArray().equals(ccv.getCurrentCollection())) {
                ccv.clearView();
                ccv.setCurrentCollection((ActivityCluster) getDataArray());
                ccv.setOnExpansionListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemSelectedListener.onItemSelectedInArray(v, position, 0, null, getDataArray());
                    }
                });

                // Releasing first keeps only one presenter alive and stops the old one from
                // updating a view that now shows another cluster.
                releasePresenter();
                progressPresenter = new UploadProgressPresenter(getContext(), ccv, (ActivityCluster) getDataArray());
            }
        }
    }

    //region ... IExpandableAdapter Interface
    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public void collapse() {
        if (expandedListener != null) {
            expandedListener.onCollapsed(hashCode());
        }
    }

    @Override
    public void expand() {
        // Expansion needs at least one child: with null or empty children there is no analytics
        // event and no listener call.
        List<DocumentItem> children = getDataArray().getChildren();

        if (children != null && children.size() > 0) {
            if (canExpand() && getDataArray() instanceof ActivityCluster) {
                ActivityFeedAnalyticsEvent.trackExpandCluster((ActivityCluster) getDataArray(), getViewType());
            }
            if (expandedListener != null) {
                expandedListener.onExpanded(hashCode());
            }
        }
    }

    @Override
    public boolean isSelectable() {
        // Adapter is not selectable
        return false;
    }

    @Override
    public boolean canExpand() {
        return true;
    }
    //endregion ... IExpandableAdapter Interface

    @Override
    public void recycleViewHolder(SimpleViewHolder<? extends View> viewHolder) {
        super.recycleViewHolder(viewHolder);
        View view = viewHolder.getView();
        if (view instanceof CondensedProgressClusterView) {
            CondensedProgressClusterView ccv = (CondensedProgressClusterView) view;
            ccv.clearView();
        }
        // The presenter is released only when the recycled view is the one it updates; recycling
        // any other view leaves it running.
        if (progressPresenter != null && view == progressPresenter.getView()) {
            releasePresenter();
        }
    }

    @Override
    public void clearHeaderAdapter() {
        super.clearHeaderAdapter();
        // Clearing the header adapter also releases the presenter, so progress updates stop with
        // it.
        releasePresenter();
    }

    /**
     * Does nothing when no presenter exists. Nulling the field makes allowsSelection return true
     * again.
     */
    private void releasePresenter() {
        if (progressPresenter != null) {
            progressPresenter.release();
            progressPresenter = null;
        }
    }

    @Override
    public boolean allowsSelection() {
        // only allow selection while no progress presenter is attached
        return progressPresenter == null;
    }

    @Override
    public int getItemCount() {
        // Always one row, even when the cluster has no children.
        return 1;
    }

    @Override
    public int getItemViewType(int index) {
        return PROGRESS_VIEW_TYPE;
    }

    @Override
    public void onSectionReset() {
        // do nothing
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }
}
