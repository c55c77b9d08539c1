package com.valvavan.skydroid.recycler;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * This class serves as a bridge between the {@link
 * RecyclerView.Adapter} of different section types and the {@link StickyHeaderAdapter}.
 * Data changes of a section are forwarded to the {@link StickyHeaderAdapter} it is connected to.
 */
public abstract class SectionAdapter extends RecyclerView.Adapter {
    /**
     * Section view types are kept distinct from each other. NO_VIEW_TYPE is -1.
     */
    protected static final int VIEW_TYPE_HEADER = 20005;
    protected static final int VIEW_TYPE_CONTENT = 20006;
    protected static final int VIEW_TYPE_FOOTER = 20007;
    protected static final int NO_VIEW_TYPE = -1;

    /**
     * Forwards this section's changes to the header adapter. Section-local start positions are
     * translated into global ones with getGlobalPosition. Nothing is forwarded while headerAdapter
     * is null.
     */
    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (headerAdapter != null) {
                headerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (headerAdapter != null) {
                int sectionStart = headerAdapter.getStartPosition(SectionAdapter.this,
                        positionStart);
                // Only the start position is translated. itemCount is passed as is.
                headerAdapter.notifyItemRangeChanged(sectionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (headerAdapter != null) {
                int sectionStart = headerAdapter.getStartPosition(SectionAdapter.this,
                        positionStart);
                headerAdapter.notifyItemRangeInserted(sectionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (headerAdapter != null) {
                int sectionStart = headerAdapter.getStartPosition(SectionAdapter.this,
                        positionStart);
                headerAdapter.notifyItemRangeRemoved(sectionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (headerAdapter != null) {
                int sectionFrom = headerAdapter.getStartPosition(SectionAdapter.this,
                        fromPosition);
                int sectionTo = headerAdapter.getStartPosition(SectionAdapter.this,
                        toPosition);
                headerAdapter.notifyItemMoved(sectionFrom, sectionTo);
            }
        }
    };

    private StickyHeaderAdapter headerAdapter;
    private boolean observerRegistered;
    private int sectionId;
    private List<Integer> itemIds;

    public SectionAdapter(int sectionId) {
        this.sectionId = sectionId;
        // RecyclerView refuses to change stable ids once observers are registered, so this has to
        // happen in the constructor.
        setHasStableIds(true);
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * connects this section with the {@link StickyHeaderAdapter}, which then gets notified of
     * this section's data changes
     */
    public void setHeaderAdapter(StickyHeaderAdapter headerAdapter) {
        if (observerRegistered) {
            unregisterAdapterDataObserver(dataObserver);
        }
        // Any previous header adapter has unregisterAdapterDataObserver(dataObserver) applied before
        // the swap. The new one is then attached with registerAdapterDataObserver(dataObserver).
        this.headerAdapter = headerAdapter;
        registerAdapterDataObserver(dataObserver);
        observerRegistered = true;
    }

    public StickyHeaderAdapter getHeaderAdapter() {
        return headerAdapter;
    }

    public int getSectionId() {
        return sectionId;
    }

    /**
     * returns this object's hash code for every position, if an adapter doesn't override this
     */
    @Override
    public int getItemViewType(int position) {
        return this.hashCode();
    }

    /**
     * @return a list containing this adapter's hash code, if an adapter doesn't override this
     */
    @NonNull
    public List<Integer> getItemIds() {
        // Built once and then returned unchanged on every call.
        if (itemIds == null) {
            itemIds = ImmutableList.of(this.hashCode());
        }
        return itemIds;
    }

    /**
     * calls the base {@link RecyclerView.Adapter#onViewRecycled(RecyclerView.ViewHolder)} implementation
     */
    public void recycleViewHolder(SimpleViewHolder<? extends View> sectionHolder) {
        super.onViewRecycled(sectionHolder);
    }

    /**
     * removes the reference to the {@link StickyHeaderAdapter}
     */
    public void clearHeaderAdapter() {
        // Only drops the reference. dataObserver stays attached but forwards nothing while the
        // reference is null.
        headerAdapter = null;
    }

    /**
     * return the section title
     *
     * @return the section in form of String
     */
    public abstract String getSectionTitle();

    /**
     * create a {@link SimpleViewHolder} for this section implementation
     */
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int
            viewType) {
        // Returns null here. Sections that create their own views must override it.
        return null;
    }

    /**
     * binding data to items of the {@link SimpleViewHolder}
     */
    public void bindItem(SimpleViewHolder<? extends
            View> holder, int position) {
    }

    public abstract void onSectionReset();

    /**
     * section can be expanded
     */
    public abstract boolean isExpandable();

    /**
     * section should be (de)selectABLE
     */
    public abstract boolean isSelectable();

    /**
     * section adds footer view
     */
    public boolean isFooterEnabled() {
        return false;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder this section sees must be a SimpleViewHolder, otherwise the cast throws
        // ClassCastException. The same applies to binding below.
        recycleViewHolder((SimpleViewHolder<? extends View>) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SimpleViewHolder<? extends View>) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSimpleViewHolder(parent, viewType);
    }
}
