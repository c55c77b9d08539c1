/*
 * Binds DocumentItem entries from a DataArray to DocumentListItemView rows and sends taps and long
 * presses to the selection listener given to the constructor. Every position reports the same view
 * type, so every holder wraps a DocumentListItemView. bindItem refreshes that view's item,
 * listeners and selection look on each bind. The flag set through setPaginationEnabled is what
 * isFooterEnabled reports, and onSectionReset either defers to the base class or asks the data
 * controller for the next page.
 */
package com.valvavan.skydroid.documents.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.documents.view.DocumentListItemView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.IPaginateAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

public class DocumentsListAdapter extends AbstractDataArrayAdapter<DocumentItem> implements IPaginateAdapter {

    /**
     * Off until setPaginationEnabled(true) is called; isFooterEnabled returns it unchanged.
     */
    private boolean paginationEnabled = false;

    /**
     * The single view type this adapter produces; getItemIds and getItemViewType report the same
     * value.
     */
    private static final List<Integer> viewTypes = ImmutableList.of(20006);

    public DocumentsListAdapter(Context context, DataArray<DocumentItem> items,
                                SelectionHelper.OnClusteredItemSelectedListener selectionListener, int familyId) {
        super(context, items, selectionListener, familyId);
    }

    public void setPaginationEnabled(boolean paginationEnabled) {
        this.paginationEnabled = paginationEnabled;
    }

    @Override
    public boolean isFooterEnabled() {
        return paginationEnabled;
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored because only one row type exists.
        return new SimpleViewHolder<>(new DocumentListItemView(getContext()));
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, final int position) {

        // Guards the cast below; a holder whose view is of another type is left untouched.
        if (viewHolder.getView() instanceof DocumentListItemView) {

            final DocumentListItemView v = (DocumentListItemView)viewHolder.getView();
            v.setDocumentItem(getItem(position));

            // Listeners are recreated on every bind, so the position captured here matches the
            // item currently shown in this row.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A plain tap reports the item together with the whole data array, unlike the
                    // long press below.
                    if (getSelectionListener() != null) {
                        getSelectionListener().onItemSelectedInArray(v.getImageView(), getViewType(), position,
                                getItem(position), getDataArray());
                    }
                }
            };

            v.setOnClickListener(onClickListener);

            // Setting the same listener on the thumbnail makes a tap on the image act like a tap
            // on the row; the row view's prepareCollapse removes this one again.
            v.getImageView().setOnClickListener(onClickListener);

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (getSelectionListener() != null) {
                        getSelectionListener().onItemSelected(v.getImageView(), getViewType(),
                                position, getItem(position));
                        // The long press is consumed only when a listener handled it; otherwise
                        // false lets the event continue.
                        return true;
                    }

                    return false;
                }
            });

            // A row shows as selected only when selection mode is on and the helper holds this
            // item; the explicit false branch also clears state left over from a recycled row.
            if (!SelectionHelper.getInstance().isSelectionEnabled() ||
                    !SelectionHelper.getInstance().containsItem(getItem(position))) {
                v.updateSelection(false);
            } else {
                v.updateSelection(true);
            }

            // Stores the bound item on the row, keyed by the image's view id.
            v.setTag(R.id.listItemImage, getItem(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 20006;
    }

    @Override
    public void onSectionReset() {

        // Non-expandable sections reset through the base class; expandable ones load the next page
        // from the data controller instead.
        if (!isExpandable()) {
            super.onSectionReset();

        } else {
            getDataArray().getDataController().loadNextPage();
        }
    }
}
