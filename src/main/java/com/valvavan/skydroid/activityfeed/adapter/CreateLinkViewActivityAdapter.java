/*
 * Shows an activity cluster as two rows: the condensed cluster view and a row offering to share it
 * as a public link. Row 0 takes the cluster view type and any later row takes the link type;
 * createSimpleViewHolder and bindItem both branch on that type. The link row carries two handlers
 * built from the cluster's view id. One sends the public share URL as a message and the other
 * opens a bottom sheet for the link. Both do nothing while selection mode is on.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.sharing.fragment.SharePublicLinkBottomSheetDialogFragment;
import com.valvavan.skydroid.sharing.util.SharingHelper;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.view.AddLinkContextRowView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * Adapter that shows an {@link ActivityCluster} together with a row for sharing it as a public link.
 */

public class CreateLinkViewActivityAdapter extends AbstractDataArrayAdapter<DocumentItem> {

    // The id to be used with the CondensedClusterView.
    private static final int CLUSTER_VIEW_TYPE = 100008;

    // The second id is to be used with the AddLinkContextRowView.
    private static final int LINK_VIEW_TYPE = 100009;

    /**
     * The order matches getItemViewType: cluster first, link second.
     */
    private static final List<Integer> viewTypes = ImmutableList.of(CLUSTER_VIEW_TYPE, LINK_VIEW_TYPE);

    public CreateLinkViewActivityAdapter(Context context, ActivityCluster activityCluster, int sectionIndex) {
        // The cluster is the data array; no separate item list is given.
        super(context, activityCluster, null, sectionIndex);
    }

    @Override
    public int getItemCount() {
        // Two rows when the base class reports the section as expandable, otherwise none, so a
        // non-expandable section shows neither the cluster nor the link row.
        return isExpandable() ? 2 : 0;
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two listed.
        SimpleViewHolder<? extends View> vh = null;
        if (viewType == CLUSTER_VIEW_TYPE) {
            CondensedClusterView view = new CondensedClusterView(parent.getContext(), getSelectionListener(), CategoryGroup.ACTIVITY);
            vh = new SimpleViewHolder<View>(view);
        } else if (viewType == LINK_VIEW_TYPE) {
            AddLinkContextRowView linkRow = new AddLinkContextRowView(getContext());
            // The link row fills the parent's width, and its height comes from DisplayHelper's
            // size for this context.
            linkRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getUpSize(getContext())));
            vh = new SimpleViewHolder<View>(linkRow);
        }

        return vh;
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, int position) {
        View view = viewHolder.getView();
        // Branches on the holder's view type, then checks the view's class before casting.
        if (viewHolder.getItemViewType() == CLUSTER_VIEW_TYPE) {
            if (view instanceof CondensedClusterView) {
                CondensedClusterView ccv = (CondensedClusterView) view;
                ccv.bind((AbstractDataArray) getDataArray(), position);

                TextView collectionTitle = ccv.getCollectionTitle();
                // The title font is changed only for UpTextView titles; other TextViews keep their
                // font.
                if (collectionTitle instanceof UpTextView) {
                    ((UpTextView) collectionTitle).setFont("CamphorPro-Bold.ttf");
                }
            }
        } else if (viewHolder.getItemViewType() == LINK_VIEW_TYPE) {
            if (view instanceof AddLinkContextRowView) {
                AddLinkContextRowView linkRow = (AddLinkContextRowView) view;
                linkRow.setRowClickListeners(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Taps are ignored while selection mode is enabled, so selecting
                                // rows does not start sharing.
                                if (!SelectionHelper.getInstance().isSelectionEnabled()) {
                                    // This handler checks the data type before casting. It logs
                                    // the share, then shares a URL built from the cluster's view
                                    // id.
                                    if (getDataArray() instanceof ActivityCluster) {
                                        CollectionAnalytics.logShareLink(CategoryGroup.ACTIVITY);
                                        SharingHelper.shareMessage(getContext(), SharingHelper.getPublicShareUrl(((ActivityCluster) getDataArray()).getViewId()));
                                    }
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!SelectionHelper.getInstance().isSelectionEnabled()) {
                                    // This handler casts without a type check, so it needs an
                                    // ActivityCluster data array. It also needs the context to be
                                    // an AppCompatActivity to reach its support fragment manager.
                                    SharePublicLinkBottomSheetDialogFragment fragment = SharePublicLinkBottomSheetDialogFragment
                                                    .newInstance(getContext(), ((ActivityCluster) getDataArray()).getViewId());
                                    FragmentManager fm = ((AppCompatActivity) getContext())
                                                    .getSupportFragmentManager();

                                    // The bottom sheet is shown without a tag.
                                    fragment.show(fm, null);
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public int getItemViewType(int index) {
        // Index 0 is the cluster; index 1, and any higher index, is the link row.
        return index == 0 ? CLUSTER_VIEW_TYPE : LINK_VIEW_TYPE;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }
}
