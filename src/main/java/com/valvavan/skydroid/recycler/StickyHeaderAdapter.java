/*
 * Flattens an ordered list of SectionAdapter objects into one RecyclerView adapter and supplies
 * the header data that the timehop sticky headers library asks for. A global position is mapped to
 * a section by walking the list and subtracting each section's item count. getOffsetInSection and
 * findSection do this on every bind, view type, id and header lookup, so the cost grows with the
 * number of sections. Sections get a reference back to this adapter whenever the list is rebuilt.
 * bindSectionViewHolder calls loadMoreSections once binding passes the middle of the data. A
 * second, staged list filled by setSectionList feeds prependSection, which adds staged sections to
 * the top of the displayed list.
 */
package com.valvavan.skydroid.recycler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DateCluster;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.IExpandableAdapter;
import com.valvavan.skydroid.ui.adapters.IPaginateAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.SingleViewAdapter;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes a list of adapters and arranges them to work with the StickyRecyclerHeaders library
 * <p/>
 * Provides some methods for wrapping and updated adapters for display in a recycler view consumption.
 * <p/>
 * Assumed that all view holders are of type {@link SimpleViewHolder}
  */
public class StickyHeaderAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    private static final String TAG = "StickyHeaderAdapter";

    /**
     * The displayed sections, in display order. The list passed to the constructor is kept as is,
     * so the caller, getSections() and this adapter all work on the same list.
     */
    private final ArrayList<SectionAdapter> sections;

    private final UpMultiChoiceManager multiChoiceManager;

    /**
     * Maps each item id reported by a section's getItemIds() to that section. It is rebuilt from
     * scratch by rebuildPositionMap, and when two sections report the same id the later section
     * wins.
     */
    private Map<Integer, SectionAdapter> sectionByPosition = Maps.newHashMap();

    /**
     * Read only when a header view is created, so a change through setCategoryGroup reaches
     * headers created afterwards, not ones already built.
     */
    private CategoryGroup categoryGroup = CategoryGroup.PHOTOS_AND_VIDEOS;

    private PinnedHeaderAdapter.OnFloatingHeaderClickedListener headerClickListener;

    /**
     * Sections staged by setSectionList, kept apart from sections until prependSection puts one on
     * screen. Null until setSectionList is called.
     */
    private List<SectionAdapter> pendingSections;

    // last bound position, used to decide when more sections should be loaded
    private int currentPosition = 0;

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((SimpleViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSectionViewHolder((SimpleViewHolder) holder, position);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderView((SimpleViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSectionViewHolder(parent, viewType);
    }

    public StickyHeaderAdapter(@Nullable UpMultiChoiceManager multiChoiceManager,
                               @NonNull ArrayList<SectionAdapter> sections,
                               @Nullable PinnedHeaderAdapter.OnFloatingHeaderClickedListener headerClickListener) {
        // Section ids and the map are built, and each section is linked to this adapter, before
        // loadMoreSections first runs. setHasStableIds must run before any observer is registered,
        // because RecyclerView.Adapter throws otherwise, and inside the constructor none can be
        // registered yet.
        Preconditions.checkNotNull(sections);
        this.sections = sections;
        this.multiChoiceManager = multiChoiceManager;
        this.headerClickListener = headerClickListener;
        rebuildPositionMap();
        loadMoreSections();
        setHasStableIds(true);
    }

    public static StickyHeaderAdapter createEmpty() {
        // An adapter with no sections, no multi-choice manager and no header click listener;
        // sections can be added later through addSection or addSections.
        return new StickyHeaderAdapter(null, Lists.<SectionAdapter>newArrayList(), null);
    }

    /**********************************************************************************************
     * Properties
     **********************************************************************************************/

    public List<SectionAdapter> getSections() {
        return sections;
    }


    /**********************************************************************************************
     * Sections
     **********************************************************************************************/

    /**
     * Adds a list of {@link com.valvavan.skydroid.recycler.SectionAdapter} to the
     * adapter at the given position.
     *  @param sections
     *          The list of {@link com.valvavan.skydroid.recycler.SectionAdapter} to add
     * @param position
     *          The position to insert the sections in the adapter.
     */
    public void addSections(List<SectionAdapter> sections, int position) {
        if (null != sections && sections.size() > 0) {
            UpLog.info(TAG, "ADDING " + sections.size() + " ADAPTERS AT POSITION : " + position);
            // A position in [0, size) inserts before the section now at that index; a negative or
            // too large position, or an empty current list, appends instead.
            if (null != this.sections && this.sections.size() > 0 && position >= 0 && position < this.sections.size()) {
                this.sections.addAll(position, sections);
            } else if (null != this.sections){
                this.sections.addAll(sections);
            }
        }
        // Runs even for a null or empty list, so every call renumbers the sections and redraws
        // everything. Unlike insertSection, this path does not call loadMoreSections.
        rebuildPositionMap();
        notifyDataSetChanged();
    }

    /**
     * Adds a {@link SectionAdapter} to the adapter at the last position.
     *
     * @param section The {@link SectionAdapter} to add.
     */
    public void addSection(SectionAdapter section) {
        insertSection(section, sections.size());
    }

    public void insertSection(SectionAdapter updated, int position) {
        // Same placement rule as addSections. Example: with three sections, position 1 puts
        // updated second, while position 3 or -1 puts it last.
        if (position >= 0 && position < sections.size()) {
            sections.add(position, updated);
        } else {
            sections.add(updated);
        }
        rebuildPositionMap();
        loadMoreSections();
        // The start is computed after the rebuild, so it is the sum of the item counts of the
        // sections now in front of updated. The inserted range covers its whole current item
        // count.
        notifyItemRangeInserted(getStartPosition(updated, 0), updated.getItemCount());
    }

    /**
     * Add the given view as the last section of this adapter.
     *
     * @param headerView The view to add.
     */
    public void addHeaderView(View headerView) {
        // Taken before adding, so it equals the first global position of the new one-item section.
        int position = getItemCount();
        // The new section's id is its index in the list, the same id rebuildPositionMap assigns to
        // it.
        sections.add(new SingleViewAdapter(sections.size(), headerView, null));
        rebuildPositionMap();
        notifyItemRangeInserted(position, 1);
    }

    protected void rebuildPositionMap() {
        sectionByPosition.clear();
        for (int i = 0; i < sections.size(); i++) {
            SectionAdapter section = sections.get(i);
            // Sections with a negative id keep it, so getHeaderId reports a negative header id for
            // their items. Every other section gets its list index, which keeps header ids in
            // display order.
            if (section.getSectionId() >= 0) {
                section.setSectionId(i);
            }
            // Every displayed section is relinked on each rebuild, including sections added
            // directly to the shared list.
            section.setHeaderAdapter(this);
            for (Integer id : section.getItemIds()) {
                sectionByPosition.put(id, section);
            }
        }

    }

    private SectionAdapter findSectionForPosition(int position) {
        // Looks the key up in sectionByPosition and falls back to the first section when nothing
        // is registered under it. With no sections at all, the fallback sections.get(0) throws
        // IndexOutOfBoundsException.
        return sectionByPosition.get(position) != null ? sectionByPosition.get(position) : sections.get(0);
    }

    /**********************************************************************************************
     * Delegate - {@link android.support.v7.widget.RecyclerView.Adapter}
     **********************************************************************************************/

    public SimpleViewHolder createSectionViewHolder(ViewGroup parent, int viewType) {
        // The view type serves as the lookup key for the section that creates the holder, and is
        // passed on unchanged as that section's view type.
        return findSectionForPosition(viewType).createSimpleViewHolder(parent, viewType);
    }

    private boolean isPastMidpoint(RecyclerView.Adapter section, int position) {
        // True once position reaches half the count minus one. Example: a count of 10 gives a
        // threshold of 4, so positions 4 and up pass; a count of 0 gives -1, so every position
        // passes.
        return position >= (section.getItemCount() * 0.5f) - 1;
    }

    public void bindSectionViewHolder(SimpleViewHolder holder, int position) {
        // Loading is triggered when the global position passes the middle of the whole adapter, or
        // when the offset passes the middle of its own section. Example: with 20 items in total,
        // binding position 9 gives 9 >= 9, so more sections are loaded before the item is bound.
        currentPosition = position;
        if (isPastMidpoint(this, currentPosition)  || isPastMidpoint(findSection(position), getOffsetInSection(currentPosition))) {
            loadMoreSections();
        }
        findSection(position).bindItem(holder, getOffsetInSection(position));
    }

    /**
     * Walks the sections in order and stops at the first one it asks to load, calling
     * onSectionReset on it. A section that is not expandable always ends the walk at once. A
     * selectable IPaginateAdapter is reset only when the offset of the last bound position, taken
     * within whichever section holds it, is past that section's midpoint. If it is also an
     * IExpandableAdapter, it is reset only while it can expand and is expanded. A selectable
     * AbstractDataArrayAdapter has its subscription limit raised to Integer.MAX_VALUE and is then
     * reset.
     */
    public void loadMoreSections() {
        List<SectionAdapter> hiddenSections = null;
        for (SectionAdapter section : sections) {
            // If a section is not expandable, don't load any further sections
            if (!section.isExpandable()) {
                section.onSectionReset();
                break;
            }
            // Non-selectable sections are never reset here; empty ones are only counted as hidden.
            if (!section.isSelectable()){
                if (0 == section.getItemCount()){
                    if (null == hiddenSections){
                        hiddenSections = Lists.newArrayList();
                    }
                    hiddenSections.add(section);
                }
            } else {
                if (section instanceof IPaginateAdapter){
                    if (section instanceof IExpandableAdapter) {
                        IExpandableAdapter expandableAdapter = (IExpandableAdapter) section;
                        if (expandableAdapter.canExpand() && expandableAdapter.isExpanded()) {
                            if (isPastMidpoint(section, getOffsetInSection(currentPosition))) {
                                section.onSectionReset();
                                break;
                            }
                        }
                    } else if (isPastMidpoint(section, getOffsetInSection(currentPosition))) {
                        section.onSectionReset();
                        break;
                    }
                } else if (section instanceof AbstractDataArrayAdapter){
                    AbstractDataArrayAdapter array = (AbstractDataArrayAdapter) section;
                    DataArray dataArray = array.getDataArray();
                    dataArray.setSubscriptionLimit(Integer.MAX_VALUE);
                    section.onSectionReset();
                    break;
                }
            }
        }

        // A full refresh happens only when the walk reached the end and every section was
        // non-selectable and empty. For example, three empty non-selectable sections trigger it,
        // but one selectable section among them prevents it. An empty section list never triggers
        // it.
        if (null != hiddenSections && hiddenSections.size() == sections.size()){
            notifyDataSetChanged();
        }
    }

    /**********************************************************************************************
     * Delegate - {@link com.valvavan.skydroid.recycler.SectionAdapter}
     **********************************************************************************************/

    @Override
    public int getItemCount() {
        // total items is the sum of the sections
        int count = 0;
        // Summed on each call rather than cached, so it always reflects the sections' current
        // counts; empty sections add nothing.
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            SectionAdapter section = sections.get(i);
            count += section.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates with the offset inside the owning section. findSection returns null past the
        // end, so the position must be below getItemCount().
        SectionAdapter section = findSection(position);
        return section.getItemViewType(getOffsetInSection(position));
    }


    @Override
    public long getItemId(int position) {
        // Ids come straight from the section, so stable ids hold only while every section gives
        // ids that stay unique across all sections.
        SectionAdapter section = findSection(position);
        return section.getItemId(getOffsetInSection(position));
    }

    public int getOffsetInSection(int position) {
        // Subtracts the item count of every section that ends at or before position. Example:
        // counts [3, 0, 5] and position 4 give running totals 3, 3, 8; the loop stops at 8, so the
        // result is 4 - 3 = 1. Past the end, e.g. position 10, every count is subtracted and 2 is
        // returned.
        int result = 0;
        int runningTotal = 0;
        int i = 0;
        while (i < sections.size()) {
            runningTotal += sections.get(i).getItemCount();
            if (runningTotal > position) {
                break;
            }
            result = runningTotal;
            i++;
        }
        return position - result;
    }


    /**
     * Returns the {@link SectionAdapter} that supplies the object for the
     * given position.
     *
     * @param position The position in the adapter to lookup the section for.
     * @return The section, null if no adapter should supply the object.
     */
    public SectionAdapter findSection(int position) {
        SectionAdapter section = null;
        // Example: with counts [3, 0, 5] and position 4, the first section reduces it to 1, the
        // empty one is skipped, and the third section is returned. Position 8 or more returns
        // null.
        for (int i = 0; i < sections.size(); i++) {
            section = sections.get(i);
            int count = section.getItemCount();
            if (count == 0){
                continue;
            }
            if (position < count) {
                return section;
            }
            position -= count;
        }
        return null;
    }


    /**
     * Returns the adapter position of the given offset inside the given section.
     */
    public int getStartPosition(SectionAdapter section, int currentPosition) {
        // Sums the counts of the sections before the one equal to section, then adds
        // currentPosition. Example: counts [3, 0, 5], the third section and offset 2 give 5. A
        // section not in the list yields the total item count plus currentPosition.
        int offset = 0;

        // go through the sections
        for (int i = 0; i < sections.size(); i++) {
            SectionAdapter currentSection = sections.get(i);
            if (currentSection.equals(section)) {
                break;
            }
            offset += currentSection.getItemCount();
        }

        return offset + currentPosition;
    }

    /**********************************************************************************************
     * Delegate - {@link com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter}
     **********************************************************************************************/

    public SimpleViewHolder createHeaderViewHolder(ViewGroup parent) {
        // Each header view gets the multi-choice manager and the category group current at
        // creation time. The holder carries no section data until bindHeaderView adds it.
        UpActionBarCustomView customView = new UpActionBarCustomView(parent.getContext(), getMultiChoiceManager(), categoryGroup);
        return new SimpleViewHolder<View>(customView);
    }

    public void bindHeaderView(SimpleViewHolder holder, final int position) {
        final UpActionBarCustomView actionBarView = (UpActionBarCustomView)holder.getView();
        // A position without a section leaves the title and indicator as they were.
        SectionAdapter section = findSection(position);
        if (section != null) {
            actionBarView.setText(section.getSectionTitle());
        }
        // The indicator shows the year for a DateCluster and the upper-cased first letter of the
        // name for an ArtistCluster; other data arrays leave it unchanged.
        if (section instanceof AbstractDataArrayAdapter){
            DataArray dataArray = ((AbstractDataArrayAdapter) section).getDataArray();
            if (dataArray instanceof DateCluster){
                actionBarView.setIndicatorText(Integer.toString(((DateCluster) dataArray).getYear()));
            } else if (dataArray instanceof ArtistCluster){
                actionBarView.setIndicatorText(String.valueOf(((ArtistCluster) dataArray).getName().toUpperCase().charAt(0)));
            }
        }
        // A new click listener is set on every bind and captures this bind's position. The header
        // click listener is read at click time, and a null one makes the click do nothing.
        actionBarView.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHeaderClickListener() != null){
                    getHeaderClickListener().onHeaderClicked(actionBarView, position);
                }
            }
        });
    }

    @Override
    public long getHeaderId(int position) {
        SectionAdapter section = findSection(position);
        // -1 when the position has no section. StickyRecyclerHeadersDecorationCustom draws a
        // sticky header only for header ids of zero or more.
        long sectionId = -1L;
        if (section != null) {
            sectionId = section.getSectionId();
        }
        return sectionId;
    }

    /**********************************************************************************************
     * Accessors
     **********************************************************************************************/

    public UpMultiChoiceManager getMultiChoiceManager() {
        return multiChoiceManager;
    }

    public PinnedHeaderAdapter.OnFloatingHeaderClickedListener getHeaderClickListener() {
        return headerClickListener;
    }

    public Set<SectionAdapter> getSectionsInRange(int start, int end) {
        // The end is inclusive and the set drops duplicates, so a range inside one section yields
        // one entry; positions past the end are skipped.
        Set<SectionAdapter> sections = Sets.newHashSet();
        for (int i = start; i <= end; i++) {
            SectionAdapter sectionAdapter = findSection(i);
            if (sectionAdapter != null) {
                sections.add(sectionAdapter);
            }
        }
        return sections;
    }

    public void setSectionList(List<SectionAdapter> sections) {
        // Stages the list without changing what is displayed; each staged section is linked to
        // this adapter right away.
        pendingSections = sections;
        for (SectionAdapter section : sections) {
            section.setHeaderAdapter(this);
        }
    }

    /**
     * The sections staged by setSectionList(), or null before any were staged.
     */
    public List<SectionAdapter> getSectionList() {
        return pendingSections;
    }

    public SectionAdapter getLastSection() {
        if (pendingSections != null && !pendingSections.isEmpty()) {
            return pendingSections.get(pendingSections.size() - 1);
        }
        return null;
    }

    public int prependSection(SectionAdapter last) {
        if (pendingSections != null && !pendingSections.isEmpty()) {
            // Only a section not already displayed is added, at the top. The return value is the
            // number of items inserted above the old first item, or 0 when nothing was added or
            // nothing is staged.
            if (!getSections().contains(last)) {
                getSections().add(0, last);
                rebuildPositionMap();
                loadMoreSections();
                notifyDataSetChanged();
                return last.getItemCount();
            }
        }
        return 0;
    }

    public boolean removeFromSectionList(SectionAdapter lastSection) {
        // Requires setSectionList to have run first, because pendingSections is null before that.
        return pendingSections.remove(lastSection);
    }

     public void removeSection(SectionAdapter section) {
        // Taken before removal, while the section can still be found in the list. An empty section
        // gets a full change notification instead of an empty range.
        int startPosition = getStartPosition(section, 0);
        sections.remove(section);
        section.clearHeaderAdapter();
        if (startPosition >= 0 && section.getItemCount() > 0) {
            notifyItemRangeRemoved(startPosition, section.getItemCount());
        } else {
            notifyDataSetChanged();
        }
    }

    public void clearSections() {
        // Iterates over a copy because removeSection removes from sections; each section is
        // removed and notified on its own.
        ArrayList<SectionAdapter> temp = new ArrayList<SectionAdapter>(sections.size());
        temp.addAll(sections);
        for (SectionAdapter section : temp){
            removeSection(section);
        }
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public boolean allSectionsLoaded() {
        for (SectionAdapter section : sections){
            // True only if every section is expandable, the same test that ends the walk in
            // loadMoreSections; an empty list counts as all loaded.
            if (!section.isExpandable()){
                return false;
            }
        }
        return true;
    }

    public void setCategoryGroup(CategoryGroup categoryGroup) {
        this.categoryGroup = categoryGroup;
    }

    public void recycleViewHolder(SimpleViewHolder holder) {
        super.onViewRecycled(holder);
        // The layout position finds the section that showed the holder; a position outside every
        // section skips the section callback.
        SectionAdapter section = findSection(holder.getLayoutPosition());
        if (null != section) {
            section.recycleViewHolder(holder);
        }
    }
}
