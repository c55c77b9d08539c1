/*
 * Supplies one row per document page to the multi-page list. Rows are disabled, so they cannot be
 * clicked or selected. Recycled row views are rebound to each new position instead of being
 * created again.
 */
package com.valvavan.skydroid.preview.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvavan.skydroid.data.DocumentItem;

/**
 * Adapter for the multi-page document preview {@link android.widget.ListView}.
 */
public class DocumentMultiPagePreviewAdapter extends BaseAdapter {

    private static final int PREFETCH_DISTANCE = 10;

    private final Context context;
    private final int displayMode;
    private final DocumentItem documentItem;

    private int lastRequested = 1;

    public DocumentMultiPagePreviewAdapter(Context context, int displayMode, DocumentItem documentItem) {
        this.context = context;
        this.displayMode = displayMode;
        this.documentItem = documentItem;
    }

    @Override
    public int getCount() {
        return documentItem.getNumberOfPages();
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The prefetch hook runs for the first row and for the row three before lastRequested.
        if (position == 0 || position == lastRequested - 3) {
            prefetchPages(position);
        }
        // The cast relies on this adapter creating only this one row type. A null convertView
        // means a fresh row is built.
        DocumentMultiPagePreviewListItem item = (DocumentMultiPagePreviewListItem) convertView;
        if (item == null) {
            item = new DocumentMultiPagePreviewListItem(context, displayMode, documentItem);
        }
        item.bindPage(position);
        return item;
    }

    private void prefetchPages(int position) {
        // Prefetching is not implemented.
    }

    /**
     * Caps the prefetch window at the page count and keeps it from dropping below lastRequested.
     * For example, position 5 with 12 pages gives max(min(15, 12), 1) = 12.
     */
    private int getPrefetchLimit(int pos) {
        return Math.max(Math.min(pos + PREFETCH_DISTANCE, getCount()), lastRequested);
    }

}
