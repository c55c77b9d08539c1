/*
 * Shows a single activity cluster in a condensed, read-only form for a remove-activity screen. The
 * adapter always reports one row, builds a CondensedClusterView for it whatever view type is asked
 * for, and binds it from the adapter's data array at the given position. After binding, it hides
 * the activity arrow and restyles the collection title, recoloring it and setting a font when the
 * title is an UpTextView.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;

import java.util.List;

public class RemoveUserActivityAdapter extends AbstractDataArrayAdapter<DocumentItem> {
    private static final int ACTIVITY_VIEW_TYPE = 100008;
    private static final List<Integer> viewTypes = ImmutableList.of(ACTIVITY_VIEW_TYPE);

    public RemoveUserActivityAdapter(Context context, ActivityCluster collection, int position) {
        // The cluster is passed to the base adapter as its data array, with null for the third
        // argument and the caller's position.
        super(context, collection, null, position);
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        // The viewType is ignored, which is consistent only because ACTIVITY_VIEW_TYPE is the sole
        // type reported.
        CondensedClusterView clusterView = new CondensedClusterView(parent.getContext(), getSelectionListener(), CategoryGroup.ACTIVITY);
        return new SimpleViewHolder<>(clusterView);
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
        View view = holder.getView();
        if (view instanceof CondensedClusterView) {
            CondensedClusterView clusterView = (CondensedClusterView) view;
            // Binding first lets the cluster view fill itself in; the arrow and title overrides
            // must follow, or bind would be free to reset them.
            clusterView.bind((AbstractDataArray) getDataArray(), position);
            clusterView.getActivityArrowView().setVisibility(View.GONE);
            TextView textView = clusterView.getCollectionTitle();
            textView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_color_light_bg));
            // The font is applied only to UpTextView titles; a plain TextView keeps the recolor
            // but not the font.
            if(textView instanceof UpTextView) {
                ((UpTextView)textView).setFont("CamphorPro-Regular.ttf");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Exactly one row, so bindItem is only ever called with position 0.
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return ACTIVITY_VIEW_TYPE;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }
}
