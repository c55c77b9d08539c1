/*
 * Condensed cluster row for hidden items that strips the parent's photo area and subtitle so only
 * a tinted title remains, and shows itself only when the bound children array has at least one
 * child. refresh runs once at construction and again each time bindChildren sees children, so the
 * stripped layout is reapplied on every non-empty bind.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * Condensed cluster view for hidden items that shows only the title.
 */
public class HiddenCondensedClusterView
        extends CondensedClusterView {

    public HiddenCondensedClusterView(Context context, SelectionHelper.OnClusteredItemSelectedListener listener) {
        this(context, null, listener);
    }

    public HiddenCondensedClusterView(Context context, AttributeSet attrs, SelectionHelper.OnClusteredItemSelectedListener listener) {
        this(context, attrs, 0, listener);
    }

    public HiddenCondensedClusterView(Context context, AttributeSet attrs, int defStyleAttr, SelectionHelper.OnClusteredItemSelectedListener listener) {
        super(context, attrs, defStyleAttr, listener, null);

        refresh();
    }

    @Override
    protected void bindChildren(AbstractDataArray childrenDataCluster) {

        if (childrenDataCluster.childrenCount() > 0) {
            setVisibility(View.VISIBLE);
            // Reapplied on each non-empty bind so the photo container stays hidden at zero width
            // and the subtitle stays empty.
            refresh();
        } else {
            setVisibility(View.GONE);
        }
    }
    private void refresh(){
        // Hides photo container
        getPhotoContainer().setVisibility(View.GONE);

        // Support the no photo heading/title text case
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                getPhotoContainer().getLayoutParams();
        // Zero width keeps the photo container from reserving horizontal space in the LinearLayout
        // row.
        lp.width = 0;
        getPhotoContainer().setLayoutParams(lp);

        // Secondary text color
        getCollectionTitle().setTextColor(getResources()
                .getColor(R.color.secondary_text_color_light_bg));

        // Empty subtitle text
        TextView subtitleView = (TextView) findViewById(R.id.collectionSubTitle);
        subtitleView.setText("");
    }
}
