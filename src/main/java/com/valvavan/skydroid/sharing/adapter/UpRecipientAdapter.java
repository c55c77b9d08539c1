/*
 * Recipient suggestion adapter built on the chip library's BaseRecipientAdapter. It shows at most
 * ten rows and routes row clicks to a selection listener when one is given. While results are
 * built it drops entries whose destination is in an excluded set. After each update of the entries
 * it reports the current search constraint to an optional listener.
 */
package com.valvavan.skydroid.sharing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.chips.BaseRecipientAdapter;
import com.chips.RecipientEntry;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * {@link BaseRecipientAdapter} that limits the number of results, skips excluded addresses
 * and reports finished searches.
 */
public class UpRecipientAdapter extends BaseRecipientAdapter {

    /**
     * Optional; when null, getView leaves the base adapter's click behaviour in place.
     */
    private SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener;
    private SearchResultListener searchResultListener;
    /**
     * Null means no address is excluded; the set is kept by reference, so later changes to it
     * affect the next search.
     */
    private Set<String> excludedAddresses;

    public UpRecipientAdapter(Context context, SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        super(context);
        this.itemSelectedListener = itemSelectedListener;
    }

    public UpRecipientAdapter(Context context, int preferredMaxResultCount, SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        super(context, preferredMaxResultCount);
        this.itemSelectedListener = itemSelectedListener;
    }

    public UpRecipientAdapter(int entryTypes, Context context, SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        super(entryTypes, context);
        this.itemSelectedListener = itemSelectedListener;
    }

    public UpRecipientAdapter(int entryTypes, Context context, int preferredMaxResultCount, SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        super(entryTypes, context, preferredMaxResultCount);
        this.itemSelectedListener = itemSelectedListener;
    }

    public UpRecipientAdapter(Context context, int entryTypes, int preferredMaxResultCount, SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        super(context, entryTypes, preferredMaxResultCount);
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setSearchResultListener(SearchResultListener searchResultListener) {
        this.searchResultListener = searchResultListener;
    }

    @Override
    public int getCount() {
        // Caps the row count at ten: 25 base results show as 10, while 4 show as 4.
        return Math.min(super.getCount(), 10);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = super.getView(position, convertView, parent);
        if (itemSelectedListener != null) {
            // The listener captures the position of this getView call, so a recycled view gets a
            // fresh listener for its new position.
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the view and position are passed on; the remaining arguments are fixed
                    // at 0 and null.
                    itemSelectedListener.onItemSelectedInArray(v, position, 0, null, null);
                }
            });
        }
        return result;
    }

    /**
     * Runs the base behaviour first, then passes the current constraint to the search listener if one is set.
     */
    @Override
    protected void updateEntries(List<RecipientEntry> entries) {
        super.updateEntries(entries);
        if (searchResultListener != null) {
            // currentConstraint comes from the base adapter and is reported after the base update
            // has run.
            searchResultListener.onSearchResult(currentConstraint);
        }
    }

    public void setExcludedAddresses(Set<String> excludedAddresses) {
        this.excludedAddresses = excludedAddresses;
    }

    @Override
    protected void putOneEntry(TemporaryEntry tmpEntry, boolean usesIgnorePunctuation,
                     LinkedHashMap<Long, List<RecipientEntry>> destMap, List<RecipientEntry> destList,
                     Set<String> addresses) {
        // Entries whose destination is in the excluded set are dropped before the base adapter sees them.
        if ((excludedAddresses != null) && (excludedAddresses.contains(tmpEntry.destination))) return;
        // Entries that pass the filter go through the base adapter's normal merging into the
        // destination map and list.
        super.putOneEntry(tmpEntry, usesIgnorePunctuation, destMap, destList, addresses);
    }

    public interface SearchResultListener {
        void onSearchResult(CharSequence constraint);
    }
}
