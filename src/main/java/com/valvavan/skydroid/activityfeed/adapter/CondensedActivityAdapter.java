/*
 * Shows an activity cluster as one condensed row whose taps either toggle expansion through an
 * external listener or open the cluster directly. bindItem attaches a click handler. When an
 * expand listener was supplied, the handler goes through the inner selection listener to expand()
 * or collapse(), and these report to that listener keyed by the adapter's hashCode. Without such a
 * listener, a tap uses a click listener built lazily from the cluster and cached for later taps.
 * The row also shows a direction arrow only for copy-type activities.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.analytics.ActivityFeedAnalyticsEvent;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.IExpandableAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * Adapter that shows an {@link ActivityCluster} as a single {@link CondensedClusterView}, which can be
 * expanded or collapsed.
 */
public class CondensedActivityAdapter extends AbstractDataArrayAdapter<DocumentItem> implements IExpandableAdapter {

    // The id to be used with the CondensedClusterView.
    private static final int CLUSTER_VIEW_TYPE = 100006;
    /**
     * The single view type, shared by all instances; getItemIds returns it so the host knows which
     * view type this adapter produces.
     */
    private static final List<Integer> viewTypes = ImmutableList.of(CLUSTER_VIEW_TYPE);

    /**
     * Created on first use by getClickListener and reused afterwards; it stays null until the
     * first tap made without an expand listener.
     */
    private View.OnClickListener clickListener;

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

        // Used by the row's click handler to toggle the card: when not expanded it calls expand(),
        // otherwise it calls collapse() provided canExpand() allows it.
        @Override
        public void onItemSelectedInArray(View view, int position, int selectedIndex, DocumentItem item, DataArray array) {
            if(!isExpanded()) {
                expand();
            } else {
                if(canExpand()) {
                    collapse();
                }
            }
        }
    };

    /**
     * May be null; its presence decides whether a tap toggles expansion or opens the cluster, and
     * expand and collapse skip notifying when it is absent.
     */
    private final ExpandableCardAdapter.OnAdapterExpandedListener expandedListener;

    public CondensedActivityAdapter(Context context, ActivityCluster activityCluster, ExpandableCardAdapter.OnAdapterExpandedListener expandedListener, int sectionIndex) {
        // No separate item list is passed; the cluster itself is the data array read through
        // getDataArray().
        super(context, activityCluster, null, sectionIndex);

        this.expandedListener = expandedListener;
    }

    @Override
    public int getItemCount() {
        // Any non-empty data becomes one row: a cluster of 5 items yields 1, and an empty one
        // yields 0, so no row is shown.
        return super.getItemCount() == 0 ? 0 : 1;
    }

    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        // The view gets the adapter's selection listener and the activity category; one layout
        // serves every view type since only one exists.
        CondensedClusterView view = new CondensedClusterView(parent.getContext(), getSelectionListener(), CategoryGroup.ACTIVITY);
        return new SimpleViewHolder<View>(view);
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, final int position) {
        View view = viewHolder.getView();
        if (view instanceof CondensedClusterView) {
            CondensedClusterView ccv = (CondensedClusterView) view;
            // A new listener is set at each bind so the captured position and data array match
            // this bind.
            ccv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an expand listener the tap toggles expansion. Without one it opens the
                    // cluster, but only when the data array is an ActivityCluster, which the cast
                    // in getClickListener requires.
                    if (expandedListener != null) {
                        itemSelectedListener.onItemSelectedInArray(v, position, 0, null, getDataArray());
                    } else {
                        if (getDataArray() instanceof ActivityCluster) {
                            getClickListener().onClick(v);
                        }
                    }
                }
            });
            ccv.bind((AbstractDataArray) getDataArray(), position);

            // Both visibilities are set explicitly so a reused view does not keep the arrow state
            // from an earlier bind.
            if (getDataArray() instanceof ActivityCluster) {
                // It's a copy type, so show an arrow indicating the direction
                if (ActivityCluster.isCopyType(((ActivityCluster) getDataArray()).getActivityType())) {
                    ccv.getActivityArrowView().setVisibility(View.VISIBLE);
                } else {
                    ccv.getActivityArrowView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds the cluster's own listener once, passing this adapter's position among the header
     * adapter's sections (indexOf gives -1 if it is not listed). It needs a header adapter and an
     * ActivityCluster data array.
     */
    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            ActivityCluster cluster = (ActivityCluster) getDataArray();
            clickListener = cluster.createClickListener(getContext(), getHeaderAdapter().getSections().indexOf(this));
        }
        return clickListener;
    }

    //region ... IExpandableAdapter Interface
    @Override
    public void collapse() {
        if (expandedListener != null) {
            // hashCode identifies this adapter to the listener, so the same key is sent for expand
            // and for collapse.
            expandedListener.onCollapsed(hashCode());
        }
    }

    @Override
    public void expand() {
        // Analytics are recorded before the listener is told, and only for ActivityCluster data;
        // the listener is still notified for other data arrays.
        if (canExpand() && getDataArray() instanceof ActivityCluster) {
            ActivityFeedAnalyticsEvent.trackExpandCluster((ActivityCluster) getDataArray(), getViewType());
        }
        if (expandedListener != null) {
            expandedListener.onExpanded(hashCode());
        }
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean canExpand() {
        return true;
    }
    //endregion ... IExpandableAdapter Interface

    @Override
    public int getItemViewType(int index) {
        return CLUSTER_VIEW_TYPE;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }
}
