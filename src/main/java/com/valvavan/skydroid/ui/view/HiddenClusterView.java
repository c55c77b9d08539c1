/*
 * Row view for a hidden cluster: create builds the view with no selection listener and binds it,
 * bind stores the cluster, tags the view with it and sets the title, and the click handler later
 * reads that stored cluster to open a HiddenFilesFragment through the hosting activity. The row
 * starts hidden and becomes visible only when updateVisibility finds loaded children with a count
 * above zero. The click handler casts the view's context to AbstractSkydroidActivity, so the view
 * must be created with such an activity as its context.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.HiddenCluster;
import com.valvavan.skydroid.hide.fragment.HiddenFilesFragment;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * Row showing the title of a hidden cluster; clicking it opens the hidden files of that cluster.
 */
public final class HiddenClusterView extends LinearLayout {

    /**
     * Position that create passes to bind, marking a row that is not tied to a list position.
     */
    public static final int NO_SELECTION = -1;

    private static final String TAG = "HiddenClusterView";

    private SelectionHelper.OnClusteredItemSelectedListener selectionListener;
    private TextView titleView;

    private HiddenCluster cluster;

    private int position;

    /**
     * Builds and binds in one step; the selection listener stays null until setSelectionListener
     * is called.
     */
    public static HiddenClusterView create(Context context, HiddenCluster clusterData) {
        HiddenClusterView view = new HiddenClusterView(context, null);
        view.bind(clusterData, NO_SELECTION);
        return view;
    }

    protected HiddenClusterView(Context context, SelectionHelper.OnClusteredItemSelectedListener listener) {
        super(context);
        selectionListener = listener;
        initView();
    }

    public void setSelectionListener(SelectionHelper.OnClusteredItemSelectedListener listener) {
        selectionListener = listener;
    }

    private void initView() {
        inflate(getContext(), R.layout.view_cluster, this);
        titleView = (TextView) findViewById(R.id.title);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);
        int verticalPadding = getResources().getDimensionPixelSize(R.dimen.cluster_padding);
        setPadding(padding, verticalPadding, padding, verticalPadding);

        setBackground(getResources().getDrawable(R.drawable.main_selector));
        // Starts hidden so an empty or not yet loaded cluster takes no space; updateVisibility is
        // the only place in this class that makes the row visible.
        setVisibility(View.GONE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the cluster field at click time, so the fragment shows whichever cluster
                // was bound most recently.
                HiddenFilesFragment childFragment = HiddenFilesFragment.newInstance(cluster);

                ((AbstractSkydroidActivity) (HiddenClusterView.this.getContext()))
                        .showFragment(childFragment, true /* addToBackStack */);
            }
        });
    }

    protected final HiddenCluster getDataArray() {
        return cluster;
    }

    public final void bind(HiddenCluster clusterData, int position) {
        cluster = clusterData;
        this.position = position;

        // Tagging the view with its cluster under R.id.title lets code that holds only the view
        // look up the bound cluster.
        setTag(R.id.title, cluster);
        // Set the cluster title
        titleView.setText(cluster.getName());

        // Visibility is decided only once children are loaded; otherwise the row keeps whatever
        // visibility it already had.
        if (clusterData.hasLoadedChildren()) {
            updateVisibility(clusterData, position);
        }

        if (!clusterData.hasLoadedChildren()) {
            loadChildren(clusterData);
        }
    }


    /**
     * Updates the display of the cluster view when displayed with data provided by array.
     */
    protected void updateVisibility(final HiddenCluster array, int position) {
        if (!array.hasLoadedChildren()) {
            return;
        }

        titleView.setText(cluster.getName());
        // A loaded cluster with a childrenCount of 0 is hidden, while a count of 3, for example,
        // makes the row visible.
        if (array.childrenCount() > 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }


    private void loadChildren(final HiddenCluster array) {
    }


}
