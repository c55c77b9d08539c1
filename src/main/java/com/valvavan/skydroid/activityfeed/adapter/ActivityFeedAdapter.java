package com.valvavan.skydroid.activityfeed.adapter;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.model.UnsubmittedCommentsMap;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.SingleViewAdapter;
import com.valvavan.skydroid.ui.view.CardPaddingView;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;

import valvavan.activityfeed.ActivityId;
import valvavan.activityfeed.ActivityType;

/**
 * Sticky-header adapter for the activity feed. Section 0 is always the padding card added in the
 * constructor. Activity sections start at index 1, and activityAdapters mirrors the block inserted
 * by setActivityAdapters.
 */
public class ActivityFeedAdapter extends StickyHeaderAdapter {

    private static final String TAG = "ActivityFeedAdapter";

    private final CardPaddingView paddingView;

    /**
     * Number of sections at the top of the flow that loadTopAdapters() will reset. It grows when a
     * new cluster is inserted at or above it and drops back to 0 after loading.
     */
    private int pendingTopCount;

    private List<SectionAdapter> activityAdapters = new ArrayList<>();

    private boolean autoLoadEnabled = false;

    private final ListViewScrollDelegate scrollDelegate;

    private final UnsubmittedCommentsMap unsubmittedComments =
            new UnsubmittedCommentsMap();

    public interface ListViewScrollDelegate {
        void onScrolled(int firstVisibleItem, int topOfFirstVisibleItem);
    }

    public ActivityFeedAdapter(UpMultiChoiceManager multiChoiceManager,
            ArrayList<SectionAdapter> sectionAdapterList,
            PinnedHeaderAdapter.OnFloatingHeaderClickedListener floatingHeaderClickedListener,
            ListViewScrollDelegate scrollDelegate) {
        super(multiChoiceManager, sectionAdapterList, floatingHeaderClickedListener);
        setCategoryGroup(CategoryGroup.ACTIVITY);

        this.paddingView = new CardPaddingView(SkydroidApplication.getInstance());
        this.scrollDelegate = scrollDelegate;

        // set the top padding card shadow view to gone if lollipop or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.paddingView.getTopShadow().setVisibility(View.GONE);
        }

        // add the cards with the padding adapter at the top of the flow
        SingleViewAdapter paddingAdapter = new SingleViewAdapter(View.NO_ID, paddingView, null);
        List<SectionAdapter> paddingList = Lists.newArrayList(paddingAdapter);
        addSections(paddingList, 0);  // prepend at front of sections
    }

    // convenience methods
    public List<SectionAdapter> getActivityAdapters() {
        return activityAdapters;
    }

    /**
     * Replaces the activity block. Old entries are removed from sections by equality, and the new
     * ones are copied into this adapter's own list, so later changes to the caller's list don't
     * reach it.
     */
    public void setActivityAdapters(final List<SectionAdapter> activityAdapters) {
        this.getSections().removeAll(this.activityAdapters);
        this.activityAdapters.clear();
        this.activityAdapters.addAll(activityAdapters);

        // Index 1 keeps the padding section first. Positions are refreshed before notifying so
        // that findSection sees the new layout.
        this.getSections().addAll(1, this.activityAdapters);
        this.rebuildPositionMap();
        this.notifyDataSetChanged();
    }

    @Override
    public void removeSection(SectionAdapter sectionAdapter) {
        // Keeps activityAdapters in step with the sections; sections not in that list are removed
        // only by the parent.
        if (activityAdapters.contains(sectionAdapter)) {
            activityAdapters.remove(sectionAdapter);
        }

        super.removeSection(sectionAdapter);
    }

    /**
     * Added after every current section. activityAdapters is not changed, so these sections do not
     * shift the offsets used by insertOrUpdateAdapter.
     */
    public void appendAdapters(final List<SectionAdapter> newActivityAdapters) {
        this.addSections(newActivityAdapters, this.getSections().size());
        this.loadMoreSections();
    }

    /**
     * Returns the first section that equals adapter and is backed by an ActivityCluster, or null
     * if there is none.
     */
    private AbstractDataArrayAdapter findClusterAdapter(final AbstractDataArrayAdapter adapter) {
        AbstractDataArrayAdapter existing = null;
        for (SectionAdapter sa : this.getSections()) {
            if (adapter.equals(sa) && sa instanceof AbstractDataArrayAdapter) {
                AbstractDataArrayAdapter aa = (AbstractDataArrayAdapter) sa;
                if (aa.getDataArray() instanceof ActivityCluster) {
                    existing = aa;
                    break;
                }
            }
        }
        return existing;
    }

    /**
     * Given a new AbstractDataArrayAdapter, (probably) instantiated with ActivityCluster,
     * replace the section containing the existing ActivityCluster with the same ID, or
     * insert it as a new section
     */
    public void replaceAdapter(final AbstractDataArrayAdapter newAdapter) {
        AbstractDataArrayAdapter existingCluster = findClusterAdapter(newAdapter);

        // get the cluster adapter's position
        final int position = this.getSections().indexOf(existingCluster);
        if (existingCluster != null) {
            removeSection(existingCluster);
            if (position < this.getSections().size()) {
                insertSection(newAdapter, position);
            } else {
                addSection(newAdapter);
            }
            // add listener to new daa
            DataArray nda = newAdapter.getDataArray();
            if (nda instanceof AbstractDataArray) {
                ((AbstractDataArray) nda).addOnDataChangedListener(newAdapter.getDataChangedListener());
            }
            // Both casts assume ActivityCluster data; findClusterAdapter guarantees this only for
            // the existing adapter.
            ActivityId oldId = ((ActivityCluster) existingCluster.getDataArray()).getActivityId();
            ActivityId newId = ((ActivityCluster) newAdapter.getDataArray()).getActivityId();
            UpLog.verbose(TAG, "replaceAdapter: FOUND MATCHING adapter ------- " + existingCluster.getSectionTitle() + ':' + oldId + " - replaced with : " + newAdapter.getSectionTitle() + ':' + newId + " at index " + position);
        } else {
            UpLog.verbose(TAG, "NEW adapter ------- " + newAdapter.getSectionTitle() + " at index " + position);
            addSection(newAdapter);
        }
    }

    /**
     * Given a new AbstractDataArrayAdapter, (probably) instantiated with ActivityCluster,
     * either insert a new section or (if the cluster with the ID was found), update the section
     * at the specified intendedPosition only if the hash has changed
     */
    public void insertOrUpdateAdapter(final AbstractDataArrayAdapter newAdapter, final int position) {
        AbstractDataArrayAdapter existingCluster = findClusterAdapter(newAdapter);

        // offset past the padding section and the activity sections already in the stream
        int updatedPosition = this.activityAdapters.size() + 1 + position;
        if (existingCluster != null) {

            ActivityCluster existing = (ActivityCluster) existingCluster.getDataArray();
            ActivityCluster pending = (ActivityCluster) newAdapter.getDataArray();

            // Update the existing cluster only if its cards are not selectable.
            boolean selectableCluster = existingCluster.allowsSelection();
            // A selectable cluster keeps its current data here; only its timestamp can change
            // below.
            if (!selectableCluster) {
                existing.updateFrom(pending);
            }
            // Update timestamp if newer
            if (existing.updateTimestampFrom(pending)) {
                // If necessary, update the cached adapter with the new copy. In order to use the correct
                // position, don't delete the old adapter until after the position is calculated.
                if (!selectableCluster && existingCluster.getViewType() == newAdapter.getViewType()) {
                    // same view type, so the existing adapter is kept in place
                    UpLog.verbose(TAG, "Skipping replacement of upload adapter bc already in correct position");
                } else {
                    removeSection(existingCluster);
                    // updatedPosition was computed before removal. If it now lies at or past the
                    // end, the adapter is appended.
                    if (updatedPosition < this.getSections().size()) {
                        insertSection(newAdapter, updatedPosition);
                    } else {
                        addSection(newAdapter);
                    }

                    // make sure this non-visible card is setup to start showing items from its data-source
                    newAdapter.onSectionReset();

                    UpLog.verbose(TAG, "insertOrUpdateAdapter: FOUND MATCHING adapter ------- " + existingCluster.getSectionTitle() + ':' + existing.getActivityId() + " - replaced with : " + newAdapter.getSectionTitle() + ':' + pending.getActivityId() + " at index " + updatedPosition);
                }
            }
        } else {
            UpLog.verbose(TAG, "NEW adapter ------- " + newAdapter.getSectionTitle() + " at index " + updatedPosition);
            insertSection(newAdapter, updatedPosition);
            // Counts new clusters landing in the top slots so that loadTopAdapters() covers them.
            // position is relative to the end of the activity block.
            if (position <= pendingTopCount) {
                pendingTopCount += 1;
            }
        }
    }

    public void loadTopAdapters() {
        // Clamped so that a count larger than the section list can't index past it. The loop
        // starts just past the padding section and the activity block.
        final int start = this.activityAdapters.size() + 1;
        final int end = Math.min(start + pendingTopCount, this.getSections().size());
        UpLog.verbose(TAG, "loading " + (end - start) + " adapters at top of flow");
        for (int i = start; i < end; i++) {
            SectionAdapter adapter = this.getSections().get(i);
            adapter.onSectionReset();
        }
        pendingTopCount = 0;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Every header holder bound by this adapter is bound through bindHeaderView.
        bindHeaderView((SimpleViewHolder) viewHolder, position);
    }

    @Override
    public void bindHeaderView(SimpleViewHolder holder, int position) {
        // Assumes header holders wrap an UpActionBarCustomView. When findSection returns null, the
        // view is left unchanged.
        UpActionBarCustomView upActionBarCustomView = (UpActionBarCustomView) holder.getView();
        SectionAdapter sectionAdapter = findSection(position);
        if (sectionAdapter != null) {
            upActionBarCustomView.setText(sectionAdapter.getSectionTitle());
            if (sectionAdapter instanceof ExpandableCardAdapter) {
                updateSubtitle(upActionBarCustomView, (AbstractDataArrayAdapter) sectionAdapter);
                // The action panel is hidden while selection mode is on and shown otherwise.
                if (SelectionHelper.getInstance().isSelectionEnabled()) {
                    upActionBarCustomView.setActionPanelVisibility(false);
                } else {
                    upActionBarCustomView.setActionPanelVisibility(true);
                }
                upActionBarCustomView.getActionButton().setContentDescription(null);
                upActionBarCustomView.getTitleView().setFont("CamphorPro-Bold.ttf");

                // show an up/down arrow only for cards that can be toggled
                ExpandableCardAdapter expandableCardAdapter = (ExpandableCardAdapter) sectionAdapter;
                if (expandableCardAdapter.isFooterEnabled()) {
                    upActionBarCustomView.setIcon(expandableCardAdapter.isExpanded() ?
                            UpActionBarCustomView.ArrowGlyph.UP_ARROW :
                            UpActionBarCustomView.ArrowGlyph.DOWN_ARROW);
                } else {
                    upActionBarCustomView.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
                }
            } else {
                // hide the header if it's adapter isn't an ExpandableAdapter
                upActionBarCustomView.getLayoutParams().height = 0;
            }
        }
    }

    /**
     * Determine the subheader for an activity cluster; we want to show the subtitle
     * for all clusters except onboarding cluster.
     */
    private void updateSubtitle(
            UpActionBarCustomView mUpActionBarCustomView,
            AbstractDataArrayAdapter mSectionAdapter) {
        // Non-cluster data falls to the else branch, and the title set in bindHeaderView stays.
        if (mSectionAdapter.getDataArray() instanceof ActivityCluster && ((ActivityCluster) mSectionAdapter.getDataArray()).getActivityType() != ActivityType.ONBOARDING) {
            final ActivityCluster ac = (ActivityCluster) mSectionAdapter.getDataArray();
            mUpActionBarCustomView.setText(ac.getName());
            mUpActionBarCustomView.getSubtitleView().setVisibility(View.VISIBLE);
            RecentActivityUtils.applySubtitle(mUpActionBarCustomView.getContext(),
                    mUpActionBarCustomView.getSubtitleView(),
                    ac);
        } else {
            // hide the subtitle view for onboarding clusters and non-cluster adapters
            mUpActionBarCustomView.getSubtitleView().setVisibility(View.GONE);
        }
    }

    public void setAutoLoadEnabled(final boolean autoLoadEnabled) {
        this.autoLoadEnabled = autoLoadEnabled;
    }

    UnsubmittedCommentsMap getUnsubmittedComments() {
        return unsubmittedComments;
    }

    // bubbles up the offset of the top visible row so the comments view can scroll properly
    void notifyScrolled(final int firstVisibleItem, final int topOfFirstVisibleItem) {
        // scrollDelegate may be null; in that case scroll requests are dropped.
        if (scrollDelegate != null) {
            scrollDelegate.onScrolled(firstVisibleItem, topOfFirstVisibleItem);
        }
    }
}
