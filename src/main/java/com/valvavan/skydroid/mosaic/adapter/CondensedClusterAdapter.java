/*
 * Binds the children of a data array to RecyclerView rows, one new CondensedClusterView per
 * holder, and supplies section labels to the fast scroller. The category group, read once at
 * construction, is passed to every view. A click reports the row's position and cluster to the
 * selection listener. Section labels are years for date clusters in the photo and document groups
 * and uppercase initials elsewhere, and getSectionType picks alphabetic or numeric labels from the
 * first item's group.
 */
package com.valvavan.skydroid.mosaic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DateCluster;
import com.valvavan.skydroid.data.HiddenCluster;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.view.PowerUpScroller;
import com.valvavan.skydroid.util.SelectionHelper;

import java.text.SimpleDateFormat;

/**
 * A view adapter for Cluster Views
 */
public class CondensedClusterAdapter<T extends AbstractDataArray> extends AbstractDataArrayAdapter<T>
        implements PowerUpScroller.PowerUpScrollProvider {

    private static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");

    /**
     * Defaults to COLLECTION and is replaced only when the data array is itself an
     * AbstractDataArray; every created view gets this value.
     */
    private CategoryGroup categoryGroup = CategoryGroup.COLLECTION;
    private boolean collapsed = false;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSimpleViewHolder(parent, viewType);
    }

    public CondensedClusterAdapter(Context context,
                                   DataArray<T> dataArray,
                                   SelectionHelper.OnClusteredItemSelectedListener selectionListener) {
        super(context, dataArray, selectionListener);

        if (dataArray instanceof AbstractDataArray) {
            this.categoryGroup = ((AbstractDataArray) dataArray).getCategoryGroup();
        }

        if (dataArray.childrenCount() > 0) {
            AbstractDataArray first = dataArray.getDataItem(0);

            switch (first.getCategoryGroup()) {
                case PHOTOS_AND_VIDEOS:
                case DOCUMENTS:
                    dataArray.childrenCount();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(
            ViewGroup parent, int viewType) {
        return new SimpleViewHolder<>(
                new CondensedClusterView(parent.getContext(),
                        getSelectionListener(),
                        categoryGroup));
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> holder, final int position) {
        // The click listener captures this item and position at bind time, so a rebind replaces it
        // with the new values.
        final AbstractDataArray item = getItem(position);

        CondensedClusterView clusterView = (CondensedClusterView) holder.getView();
        clusterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSelectionListener() != null) {
                    // The listener receives 0 and null for the two middle arguments on every click
                    // from this adapter.
                    getSelectionListener().onItemSelectedInArray(view, position, 0, null,
                            item);
                }
            }
        });
        clusterView.bind(item, position);
        clusterView.setVisibility(View.VISIBLE);
        // The height is reset to WRAP_CONTENT on every bind, so a height set on the view elsewhere
        // does not carry over to the next bind.
        ViewGroup.LayoutParams clusterViewLayoutParams = clusterView.getLayoutParams();
        clusterViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        clusterView.setLayoutParams(clusterViewLayoutParams);
    }

    /**
     * Linear scan that compares each child's int hashCode, widened to long, with the argument. It
     * returns the first matching index, or -1 when there is no match or the children are not
     * loaded yet; a hash outside the int range never matches.
     */
    public int findPositionByHash(long hash) {
        if (getDataArray().hasLoadedChildren()) {
            for (int i = 0; i < getDataArray().childrenCount(); i++) {
                AbstractDataArray item = getDataArray().getDataItem(i);
                if (item.hashCode() == hash) return i;
            }
        }
        return -1;
    }

    @Override
    public String getSectionName(int position) {
        // A null item or one with an empty name gets an empty label.
        if (getItem(position) == null ||
                TextUtils.isEmpty(getItem(position).getName())) return "";
        String sectionName = "";

        AbstractDataArray cluster = getItem(position);

        // see if it's a hidden cluster
        if (cluster instanceof HiddenCluster) {
            return "-";
        }

        // Date clusters in these two groups are labelled with their year as decimal text; other
        // clusters in these groups keep the empty label.
        if (cluster.getCategoryGroup() == CategoryGroup.PHOTOS_AND_VIDEOS
                || cluster.getCategoryGroup() == CategoryGroup.DOCUMENTS) {
            if (cluster instanceof DateCluster) {
                sectionName = Integer.toString(((DateCluster) cluster).getYear());
            }
        } else {
            String name;
            // Artist clusters are labelled from their canonical name rather than their display
            // name.
            if (cluster instanceof ArtistCluster) {
                name = ((ArtistCluster) cluster).getCanonicalName();
            } else {
                name = cluster.getName();
            }

            // For example, "beatles" gives "B" and "3 Doors" gives "#". Names equal to the
            // unknown-artist string or to "_none" get "-".
            if (!TextUtils.isEmpty(name) &&
                    !SkydroidApplication.getInstance().getString(R.string.unknown_artist).equals(name) &&
                    !"_none".equals(name)) {
                Character firstChar = name.charAt(0);
                if (!Character.isLetter(firstChar)) {
                    firstChar = "#".charAt(0);
                }
                sectionName = firstChar.toString().toUpperCase();
            } else {
                sectionName=  "-";
            }
        }

        if ("_none".equals(sectionName) || sectionName == null) {
            sectionName = "-";
        }
        return sectionName;
    }

    @Override
    public PowerUpScroller.SectionType getSectionType() {
        // Only the first item decides: MUSIC gives ALPHA, any other group gives NUMERIC, and an
        // empty adapter also gives NUMERIC.
        if (getItemCount() > 0) {
            switch (getItem(0).getCategoryGroup()) {
                case MUSIC:
                    return PowerUpScroller.SectionType.ALPHA;
                default:
                    return PowerUpScroller.SectionType.NUMERIC;
            }
        }
        return PowerUpScroller.SectionType.NUMERIC;
    }

}
