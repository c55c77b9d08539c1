/*
 * A row that, for an activity cluster shared from another view, shows the cluster's context
 * collection label and title, and opens the cluster through the click listener the cluster
 * supplies. Any other data, including a cluster not shared from elsewhere, hides the row.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.ui.UpTextView;

public class ClusterContextRowView extends FrameLayout {
    private LinearLayout contextFrame;
    private UpTextView contextTypeText;
    private UpTextView contextTitle;

    public ClusterContextRowView(Context context) {
        this(context, null);
    }

    public ClusterContextRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClusterContextRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.view_context_row_view, this);
        contextFrame = (LinearLayout) findViewById(R.id.contextFrame);
        contextTypeText = (UpTextView) findViewById(R.id.contextTypeText);
        contextTitle = (UpTextView) findViewById(R.id.contextTitle);
        setBackground(getResources().getDrawable(R.drawable.main_selector));
    }

    /**
     * Views are reused, so every path sets both the visibility and the click listener. The
     * position is passed on to the cluster's click listener.
     */
    public void bindData(DataArray data, int position) {
        if (data instanceof ActivityCluster) {
            final ActivityCluster cluster = (ActivityCluster) data;
            if (cluster.isSharedFromOtherView()) {
                contextTypeText.setTinyText(cluster.getContextCollectionLabel());
                contextTitle.setText(cluster.getContextTitle());
                setOnClickListener(cluster.createClickListener(getContext(), position));
                setVisibility(VISIBLE);
                return;
            }
        }
        // Clears any listener left over from an earlier binding before hiding the row.
        setOnClickListener(null);
        setVisibility(GONE);
    }
}
