/*
 * Renders the entries of a BaseRecipientAdapter as one section without a header, using that
 * adapter's getView both to create rows and to fill them. Each entries update replaces the list
 * and calls notifyDataSetChanged. After setHeaderAdapter has been called, SectionAdapter's
 * observer forwards that change to the StickyHeaderAdapter. The view type is not overridden, so
 * every row shares the one type SectionAdapter derives from the hash code.
 */
package com.valvavan.skydroid.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.chips.BaseRecipientAdapter;
import com.chips.RecipientEntry;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * a section that renders its items with the wrapped {@link BaseRecipientAdapter}
 */
public class ContactsAdapter extends SectionAdapter {

    private final BaseRecipientAdapter recipientAdapter;

    private List<RecipientEntry> recipients;

    /**
     * Captured in createSimpleViewHolder and passed back to getView during binding, so binding
     * depends on a holder having been created first.
     */
    private ViewGroup parent;

    public ContactsAdapter(int sectionId, BaseRecipientAdapter recipientAdapter) {
        super(sectionId);
        this.recipientAdapter = recipientAdapter;
        this.recipientAdapter.registerUpdateObserver(new BaseRecipientAdapter
                .EntriesUpdatedObserver() {
            @Override
            public void onChanged(List<RecipientEntry>
                                                    entries) {
                recipients = entries;
                ContactsAdapter.this.notifyDataSetChanged();
            }
        });
        // Falls back when getEntries() is null so recipients is not null after construction.
        recipients = recipientAdapter.getEntries() != null ? recipientAdapter
                .getEntries() : Lists.newArrayList();
    }

    @Override
    public String getSectionTitle() {
        //we don't show a header in this case
        return null;
    }

    @Override
    public int getItemCount() {
        return recipients.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSimpleViewHolder(parent, viewType);
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends
            View> holder, int position) {
        // The holder's existing view is passed as the view to reuse, and the view getView returns
        // is not used.
        recipientAdapter.getView(position, holder.getView(), parent);
    }

    @Override
    public SimpleViewHolder<? extends
            View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        //we can pass null here, since we don't need it
        View view = recipientAdapter.getView(0, null, parent);
        return new SimpleViewHolder<>(view);
    }

    @Override
    public boolean isExpandable() {
        // The section is expandable, but isFooterEnabled stays false from SectionAdapter.
        // CardPaddingDecorator's isLastInSection is therefore never true here, so no padding strip
        // is added.
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public void onSectionReset() {

    }
}
