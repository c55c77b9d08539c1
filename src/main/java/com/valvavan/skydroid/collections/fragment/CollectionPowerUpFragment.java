/*
 * Shows the user's collections in one of two modes: a condensed list of every collection, or a
 * flat, sectioned view of one open collection, which is held in currentCluster (null means the
 * list is showing). Drilldown search filters the loaded collections in memory by text, by shared
 * or personal, and by published state, then shows the matches newest first. Multi-select actions
 * reach the fragment through selectionDelegate, and item removal runs through the session's
 * operations manager. A bound media playback service and local broadcasts keep the playlist
 * section's highlighted track in step, and a details panel covers the collection and takes the
 * back button while it is visible. onActivityCreated builds the action bars before
 * createFlatAdapter uses them.
 */
package com.valvavan.skydroid.collections.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.collections.view.CollectionDetailsView;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.SimpleDataArray;
import com.valvavan.skydroid.data.SimpleOnDataChangedListener;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.ViewClusterArray;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.drilldown.model.NodeCollectionPublicity;
import com.valvavan.skydroid.drilldown.model.NodeCollectionPublished;
import com.valvavan.skydroid.drilldown.model.NodeCollectionType;
import com.valvavan.skydroid.drilldown.model.NodeCollectionTypes;
import com.valvavan.skydroid.drilldown.ui.DrilldownController;
import com.valvavan.skydroid.fragments.PowerUpFragment;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.mosaic.adapter.CondensedClusterAdapter;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.adapter.PlaylistAdapter;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.recycler.CardPaddingDecorator;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.ui.view.EmptyPlaceholderView;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.ui.view.UpContextualButtonBarView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;

/**
 * This class is the glue that connects all of the Collection things together:
 * <p>
 * 1. The DrilldownController for navigating and searching collections
 * 2. The CondensedClusterAdapter for browsing the list of all collections
 * 3. The PowerUpFragment for browsing a single collection or looping music
 * 4. Action mode actions, like sharing and adding/removing items from collections.
 * <p>
 * Each of these components need some amount of communication and synchronization.
 *
 * @see PowerUpFragment
 */
public class CollectionPowerUpFragment extends PowerUpFragment {

    /**
     * Log tag for service connect and disconnect messages and for playback errors in
     * onAudioClicked.
     */
    private static final String TAG = "CollectionPowerUpFragment";

    /**
     * These four labels are resolved once from the application instance when the class loads. They
     * name the drilldown filter nodes in getNavigationState, and filterClusters compares the
     * selected node keys against them with equals.
     */
    public static final String typePersonalLabel = SkydroidApplication.getInstance().getString(R.string.collection_type_personal);
    public static final String typeSharedLabel = SkydroidApplication.getInstance().getString(R.string.collection_type_shared);
    public static final String publishedLabel = SkydroidApplication.getInstance().getString(R.string.collection_type_published);
    public static final String notPublishedLabel = SkydroidApplication.getInstance().getString(R.string.collection_type_not_published);

    /**
     * Built in onActivityCreated and used as the pinned header and title bar while a collection is
     * open. It is null before then, so createFlatAdapter must not run earlier.
     */
    private UpActionBarCustomView actionBarView;
    /**
     * Header of the details panel. onOpening makes it visible and onClosed hides it; its title
     * click closes the panel.
     */
    private UpActionBarCustomView detailsHeaderBar;

    /**
     * The collection currently open. It is set by newInstance, createFlatAdapter or pending tab
     * arguments in loadFragment, and cleared in showCondensed. Most flat-mode logic tests it for
     * null to decide which mode is active.
     */
    private ViewCluster currentCluster;
    private CollectionDetailsView detailsView;
    /**
     * Created lazily on the first FLAT state and reused afterward, with its header adapter swapped
     * for each new collection.
     */
    private CardPaddingDecorator paddingDecorator;
    /**
     * Binder cast received in onServiceConnected. It is null until the service connects, after a
     * disconnect, and after onDestroyView.
     */
    private MediaPlaybackService.MediaPlaybackManager playbackManager;

    @Override
    protected DataArray createDataArray() {
        // Delegates to createClusterArray so the array type can be replaced in one place.
        return createClusterArray();
    }


    /**
     * DataListener used to listen for changes for the clusters children
     */
    private OnDataChangedListener clusterDataListener = new SimpleOnDataChangedListener() {
        @Override
        public void onDataChanged() {
            onItemsUpdated(Lists.newArrayList(currentCluster));
        }
    };

    /**
     * Orders clusters newest first, with clusters lacking a modified date placed last. For
     * example, if A was modified later than B, compare(A, B) evaluates B's date against A's, which
     * is negative, so A sorts first; if only A has a null date, the result is 1 and A sorts after
     * B.
     */
    private final Comparator<ViewCluster> dateModifiedComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o2) {
            return compareClusters((ViewCluster) o, (ViewCluster) o2);
        }

        int compareClusters(ViewCluster first, ViewCluster second) {
            if (first.getDateModified() == null && second.getDateModified() == null) {
                return 0;
            } else if (first.getDateModified() == null) {
                return 1;
            } else if (second.getDateModified() == null) {
                return -1;
            }
            return second.getDateModified().compareTo(first.getDateModified());
        }
    };

    /**
     * A tap on the pinned header returns to the collection list unless multi-select is active, so
     * tapping while choosing items does not close the collection. Long clicks are ignored.
     */
    private PinnedHeaderAdapter.OnFloatingHeaderClickedListener headerClickListener = new PinnedHeaderAdapter.OnFloatingHeaderClickedListener() {
        @Override
        public void onHeaderClicked(View header, int position) {
            if (!SelectionHelper.getInstance().isSelectionEnabled()) {
                zoomOut();
            }
        }

        @Override
        public void onHeaderLongClicked(View header, int position) {

        }
    };


    /**
     * The cluster is stored before loading, so isCollectionOpen is already true and the fragment
     * starts inside that collection.
     */
    public static CollectionPowerUpFragment newInstance(ViewCluster cluster) {
        CollectionPowerUpFragment frag = new CollectionPowerUpFragment();
        frag.currentCluster = cluster;
        return frag;
    }

    @Override
    protected ArrayList buildSections(List items, int offsetPosition) {
        // Only the first element is read and offsetPosition is ignored. Callers pass a one-element
        // list holding the open cluster; an empty list would throw IndexOutOfBoundsException.
        ViewCluster cluster = (ViewCluster) items.get(0);
        return CollectionUtils.createSectionAdapters(getActivity(), cluster, getItemSelectedListener());
    }

    protected boolean isCollectionOpen() {
        return currentCluster != null;
    }

    /**
     * Loads a ViewCluster at the provided adapter position of the condensed view.
     * <p>
     * 1. Loads adapters for the ViewCluster
     * 2. Sets the CollectionPowerUpFragments ViewState to ViewState.FLAT
     *
     * @param position - The adapter position of the condensed view item.
     */
    @Override
    protected StickyHeaderAdapter createFlatAdapter(int position) {
        final DataArray dataArray = getDataArray();
        // Returns null instead of opening anything when there is no data array or the position is
        // outside the array's children.
        if (dataArray == null || position < 0 || position >= dataArray.childrenCount()) return null;

        //retrieve the repositioned clusters
        if (getCurrentAdapter() instanceof CondensedClusterAdapter
                && (getCurrentAdapter().getItemCount() < ((AbstractDataArray) getDataArray()).childrenCount())) {
            currentCluster = (ViewCluster) ((CondensedClusterAdapter) getCurrentAdapter()).getItem(position);
        } else {
            currentCluster = (ViewCluster) ((AbstractDataArray) getDataArray()).getDataItem(position);
        }
        // Keys the view to this cluster by its hashCode. onListScrolled repeats this while the
        // flat adapter is current.
        setClusterKey(currentCluster.hashCode());

        List<ViewCluster> clusters = Lists.newArrayList(currentCluster);
        ArrayList<SectionAdapter> sections = buildSections(clusters, 0);
        // The adapter shares the activity's multi-choice manager, so selection works across the
        // open collection's sections. The header listener lets a pinned-header tap zoom out.
        StickyHeaderAdapter adapter = new StickyHeaderAdapter(getSkydroidActivity().getMultiChoiceManager(), sections, headerClickListener);
        adapter.setCategoryGroup(getCategoryGroup());

        // Each open adds a shortcut and logs a view event with the collection's children, shared
        // flag and public flag.
        ShortcutHelper.getInstance().addCollectionShortcut(currentCluster);

        CollectionAnalytics.logViewCollection(currentCluster.getChildren(), currentCluster.isShared(), currentCluster.isPublic());
        // These lines depend on actionBarView, which onActivityCreated creates. They set the title
        // and subtitle, pin the bar and make the pinned frame visible.
        actionBarView.setText(currentCluster.getName());
        updateSubtitle(actionBarView);
        getPinnedHeaderLayout().setPinnedHeader(actionBarView);
        getPinnedHeaderFrame().setVisibility(View.VISIBLE);

        // Attaches the card padding decorator for the new adapter before the adapter is returned.
        setViewState(ViewState.FLAT, adapter);

        return adapter;
    }

    @Override
    protected void setViewState(ViewState state, RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = getRecyclerView();

        // CONDENSED and SEARCH drop the card padding. FLAT needs a StickyHeaderAdapter and throws
        // IllegalArgumentException otherwise. Any other state leaves the decorations unchanged.
        switch (state) {
            case CONDENSED:
            case SEARCH:
                if (paddingDecorator != null) {
                    getRecyclerView().removeItemDecoration(paddingDecorator);
                }
                break;
            case FLAT:
                if (!(adapter instanceof StickyHeaderAdapter)) {
                    throw new IllegalArgumentException("Adapter must be an instanceof StickyHeaderAdapter");
                }

                StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) adapter;
                if (paddingDecorator == null) {
                    paddingDecorator = new CardPaddingDecorator(getActivity(), stickyHeaderAdapter);
                } else {
                    // The existing decorator is removed before it is re-added, so it is never
                    // attached twice, and it is pointed at the new adapter's headers.
                    recyclerView.removeItemDecoration(paddingDecorator);
                    paddingDecorator.setHeaderAdapter(stickyHeaderAdapter);
                }
                recyclerView.addItemDecoration(paddingDecorator);
                break;
        }
    }

    /**
     * Binds the cluster subtitle and makes it visible. It is skipped while multi-select is enabled
     * and when there is no activity or no open collection.
     */
    private void updateSubtitle(UpActionBarCustomView actionBar) {
        if (!SelectionHelper.getInstance().isSelectionEnabled()) {
            FragmentActivity activity = getActivity();
            if ((activity != null) && (currentCluster != null)) {
                CollectionUtils.bindClusterSubtitle(activity, currentCluster, actionBar.getSubtitleView());
                actionBar.getSubtitleView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onListScrolled(RecyclerView recyclerView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollOffset, int distanceFromLeft, int distanceFromRight) {
        super.onListScrolled(recyclerView, firstVisibleItem, visibleItemCount, totalItemCount, scrollOffset, distanceFromLeft, distanceFromRight);
        // In flat mode this re-applies the cluster key on every scroll. It relies on
        // currentCluster being set whenever a StickyHeaderAdapter is current.
        if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
            setClusterKey(currentCluster.hashCode());
        }
    }

    @Override
    protected void showFlatAdapter(int position) {
        // After the parent shows the flat adapter, this shows this fragment's action bar and locks
        // the drilldown. showCondensed reverses the lock with markDrilldownConsuming.
        super.showFlatAdapter(position);
        showActionBar(getActionBarCustomView());
        markDrilldownLocked();

        // Schedules a delayed sync of the playing track's highlight in the
        // open collection.
        schedulePlaybackHighlightSync();
    }

    @Override
    protected void showCondensed(CondensedClusterAdapter update, int position) {
        // The data listener must be removed before currentCluster is cleared. Clearing it first
        // would lose the reference and leave the old collection still notifying this fragment.
        super.showCondensed(update, position);
        getPinnedHeaderLayout().clearPinnedHeader();

        if (currentCluster != null) {
            currentCluster.removeOnDataChangedListener(clusterDataListener);
        }

        currentCluster = null;
        markDrilldownConsuming();
    }

    @Override
    protected void onZoomInStarted() {
        // Locks the drilldown as soon as zooming in starts, before showFlatAdapter runs.
        markDrilldownLocked();
    }

    @Override
    protected boolean isDataEmpty() {
        // In list mode the whole array is checked, and in collection mode only the open cluster
        // is. Neither counts as empty until its children have loaded, so the placeholder is not
        // chosen from data that is still loading.
        if (!isCollectionOpen()) {
            return ((AbstractDataArray) getDataArray()).hasLoadedChildren() && ((AbstractDataArray) getDataArray()).isEmpty();
        } else {
            return currentCluster.hasLoadedChildren() && currentCluster.isEmpty();
        }
    }

    @Override
    protected void onItemsAdded(List array) {
        // Ignores results that arrive while the fragment has no activity.
        if(getActivity() == null) return;

        // If loading finished with zero collections, this returns to the list even when a
        // collection was open, since the open one no longer exists.
        if (((AbstractDataArray) getDataArray()).hasLoadedChildren() && ((AbstractDataArray) getDataArray()).childrenCount() == 0) {
            zoomOut();
        } else if (isCollectionOpen()) {
            // Looks up the open cluster's current position in the array by equals, then shows it
            // flat.
            int position = ((AbstractDataArray) getDataArray()).getChildren().indexOf(currentCluster);
            showFlatAdapter(position);
            // A cluster whose children have not loaded yet is subscribed so it loads and reports
            // changes. A loaded one only gets the listener attached.
            if (!currentCluster.hasLoadedChildren()) {
                currentCluster.subscribe(clusterDataListener);
            } else {
                currentCluster.addOnDataChangedListener(clusterDataListener);
            }
        } else {
            super.onItemsAdded(array);
        }
    }

    @Override
    protected void onItemsUpdated(List array) {
        super.onItemsUpdated(array);
        // Only an update that includes the open collection refreshes its title and subtitle and
        // re-evaluates the empty placeholder.
        if (isCollectionOpen() && array.contains(currentCluster)) {
            actionBarView.setText(currentCluster.getName());
            updateSubtitle(actionBarView);

            if (isDataEmpty()) {
                showEmptyPlaceholder();
            } else {
                hideEmptyPlaceholder();
            }
        }
    }

    protected ViewClusterArray createClusterArray() {
        return new ViewClusterArray(false);
    }

    @Override
    protected EmptyPlaceholderView getPlaceholderView() {
        // While a collection is open, the placeholder shows the collection-specific empty message.
        // Its padding matches the pinned header frame, or 0 if that frame does not exist.
        EmptyPlaceholderView emptyView = super.getPlaceholderView();
        if (isCollectionOpen()) {
            emptyView.setShowSimpleEmptyView(R.string.loop_empty);
        }
        // Leave room for the floating header
        emptyView.setPinnedHeaderPadding(getPinnedHeaderFrame() != null ? getPinnedHeaderFrame().getHeight() : 0);
        return emptyView;
    }

    @Override
    public int getMultiChoiceFlags() {
        // Because & binds tighter than |, this is (parent & ~0x4000) | 1: it clears one bit of the
        // parent's flags and sets the lowest bit. For example, a parent value of 0x4001 yields
        // 0x0001.
        return super.getMultiChoiceFlags() & ~0x4000 | 1;
    }

    @Override
    protected ViewCluster getViewCluster() {
        return currentCluster;
    }

    @Override
    protected int getPagerMode() {
        // Shared collections use a fixed pager mode, and everything else defers to the parent.
        if (currentCluster != null && currentCluster.isShared()) {
            return 524288;
        }
        return super.getPagerMode();
    }

    @Override
    protected int getPagerActions() {
        // The value for shared collections differs from the other one only in its lowest bit.
        if (currentCluster != null && currentCluster.isShared()) {
            return 6455309;
        }
        return 6455308;
    }

    @Override
    protected UpMultiChoiceManager.Delegate getMultiChoiceDelegate() {
        return selectionDelegate;
    }

    /**
     * Connects the multi-choice manager to this fragment. Most calls forward to the fragment's own
     * methods, so the delegate holds no state of its own.
     */
    private UpMultiChoiceManager.CollectionDelegate selectionDelegate = new UpMultiChoiceManager.CollectionDelegate() {
        @Override
        public Set<? extends DocumentItem> getItemsAt(int position) {
            // Returns the selection stored at this position in the SelectionHelper singleton.
            return SelectionHelper.getInstance().getSelectedItems().get(position);
        }

        @Override
        public boolean supportsAction(int item) {
            // Every action is reported as supported, so this delegate does not filter any actions
            // out.
            return true;
        }

        @Override
        public int getSelectionFlags() {
            return CollectionPowerUpFragment.this.getSelectionFlags();
        }

        @Override
        public boolean isShareEnabled() {
            return CollectionPowerUpFragment.this.isShareEnabled();
        }

        @Override
        public int getMode() {
            return getMultiChoiceMode();
        }

        @Override
        public int getFlags() {
            return getMultiChoiceFlags();
        }

        @Override
        public void onActionModeCreated(ActionMode mode) {
            onActionModeStarted();
        }

        @Override
        public void refreshCollection() {
            // Toggles the open collection's public flag locally, redraws the action bar, and
            // notifies only the first section of the current sticky adapter so its ribbon picks up
            // the new state.
            boolean flipped = !currentCluster.isPublic();
            currentCluster.setPublic(flipped);
            showActionBar(getActionBarCustomView());
            // Refresh the adapters contextual ribbon to correctly update the ribbon
            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                final StickyHeaderAdapter adapter = (StickyHeaderAdapter) getCurrentAdapter();
                ((SectionAdapter) adapter.getSections().get(0)).notifyDataSetChanged();
            }
        }

        @Override
        public void removeItems(final List<DocumentItem> items) {
            // Does nothing when no collection is open or when there is nothing to remove.
            if (currentCluster == null || items == null || items.isEmpty()) {
                return;
            }

            // In a shared collection, removal runs only after the user confirms the dialog; in a
            // personal one it runs at once. The plural title gets items.size() twice: once to
            // choose the quantity form and once as a format argument, followed by the collection
            // name.
            if (currentCluster.isShared()) {
                String title = getResources().getQuantityString(R.plurals.dialog_remove_from_collection_title, items.size(), items.size(), currentCluster.getName());
                String msg = getString( R.string.dialog_remove_from_collection_message);
                String confirm = getString(R.string.dialog_remove_from_shared_collection_confirm);

                AlertHelper.showConfirmation(getActivity(), title, msg, confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a FILE activity context from the session and asks the operations
                        // manager to remove the items from the open collection. The lambda's null
                        // return satisfies the callback's result type.
                        SkydroidValvavan.doWithSession((session, args) -> {
                            ActivityContext activityContext = session.getActivityContextFactory()
                                .createContext(ActivityContext.FileCategory.FILE);
                            session.getOperationsManager().removeDocumentsFromView(currentCluster, items, activityContext);
                            return null;
                        });
                    }
                });
            } else {
                SkydroidValvavan.doWithSession((session, args) -> {
                    ActivityContext activityContext = session.getActivityContextFactory()
                        .createContext(ActivityContext.FileCategory.FILE);
                    session.getOperationsManager().removeDocumentsFromView(currentCluster, items, activityContext);
                    return null;
                });
            }
        }

        @Override
        public boolean isReadOnly() {
            // Item actions are read-only while the collection sheet is showing.
            return isCollectionSheetShowing();
        }

        @Override
        public AddToCollectionSheet getAddToCollectionSheet() {
            return getOrCreateAddToCollectionSheet();
        }

        @Override
        public AddToCollectionSheet getRemoveFromCollectionSheet() {
            return getOrCreateShareToCollectionSheet();
        }

        @Override
        public ShareBottomSheetChooserView getShareChooser() {
            return getShareSheetChooser();
        }

        @Override
        public UpContextualButtonBarView getContextualButtonBar() {
            return CollectionPowerUpFragment.this.getContextualButtonBar();
        }

        @Override
        public CategoryGroup getCategoryGroup() {
            return CollectionPowerUpFragment.this.getCategoryGroup();
        }

        @Override
        public ViewCluster getViewCluster() {
            return CollectionPowerUpFragment.this.getViewCluster();
        }
    };

    @Override
    public int getMultiChoiceMode() {
        return 2113548;
    }

    protected boolean scheduleDrilldownRefresh() {
        return false;
    }

    @Override
    public NavigationState getNavigationState() {
        // Builds two filter groups for the drilldown: shared or personal, and published or not
        // published. Each group has two child nodes labelled with the static strings and a count
        // of 0. onSearchRequested reads the chosen keys back out.
        List<Node> nodes = Lists.newArrayList();

        NodeCollectionTypes sharedOrPersonal = new NodeCollectionTypes();
        List<NodeCollectionType> typeNodes = Lists.newArrayList();
        typeNodes.add(Node.create(NodeCollectionType.class, sharedOrPersonal, typeSharedLabel, 0L));
        typeNodes.add(Node.create(NodeCollectionType.class, sharedOrPersonal, typePersonalLabel, 0L));
        sharedOrPersonal.setChildren(typeNodes);
        nodes.add(sharedOrPersonal);

        NodeCollectionPublished publishedOrNotPublished = new NodeCollectionPublished();
        List<NodeCollectionPublicity> publicityNodes = Lists.newArrayList();
        publicityNodes.add(Node.create(NodeCollectionPublicity.class, publishedOrNotPublished, publishedLabel, 0L));
        publicityNodes.add(Node.create(NodeCollectionPublicity.class, publishedOrNotPublished, notPublishedLabel, 0L));
        publishedOrNotPublished.setChildren(publicityNodes);
        nodes.add(publishedOrNotPublished);

        return new NavigationState(nodes, getCategoryGroup());
    }

    @Override
    protected DrilldownController.SearchType getSearchType() {
        return DrilldownController.SearchType.FULL_DRILLDOWN;
    }

    @Override
    protected void setUpDrilldown() {
        super.setUpDrilldown();

        if (getDrilldownController() != null) {
            getDrilldownController().setCustomListener(new DrilldownController.CustomDrilldownListener() {

                @Override
                public void onSearchRequested(NavigationState navigationState, String queryToSearch) {
                    // Collects the selected key for each filter group. If several nodes of one
                    // type are current, the last one wins, and a group with no selection stays
                    // null, which means no constraint.
                    String typeConstraint = null, publishConstraint = null;

                    List<Node> currentNodes = navigationState.getCurrentNodes();
                    if (currentNodes != null) {
                        for (Node node : currentNodes) {
                            if (node instanceof NodeCollectionType) {
                                typeConstraint = node.getKey();
                            } else if (node instanceof NodeCollectionPublicity) {
                                publishConstraint = node.getKey();
                            }
                        }
                    }

                    filterClusters(typeConstraint, publishConstraint, queryToSearch);
                }

            });
        }
    }

    private void filterClusters(final String typeConstraint, final String publishConstraint, final String textQuery) {
        // The results are sorted by dateModifiedComparator before display, so they show newest first.
        final Set<ViewCluster> filtered = Sets.newLinkedHashSet();

        if (((AbstractDataArray) getDataArray()).hasLoadedChildren()) {
            SkydroidValvavan.doWithSession((session, args) -> {
                // For each collection, the text query first decides whether it is added, and the
                // type and publish constraints then remove it if it does not fit.
                for (ViewCluster cluster : (List<ViewCluster>) ((AbstractDataArray) getDataArray()).getChildren()) {
                    // Text search
                    if (TextUtils.isEmpty(textQuery)) {
                        filtered.add(cluster);
                    } else {
                        // The query is split on runs of whitespace and each term is
                        // lowercased. One matching term is enough to add the cluster.
                        String[] q = textQuery.trim().split("\\s+");
                        boolean breakLoop = false;
                        for (String search : q) {
                            search = search.toLowerCase();
                            // A term matches if it appears anywhere in the collection name, or if
                            // a member's first or last name starts with it, or if the part of a
                            // member's email before "@" contains it. For example, the query "trip
                            // ann" gives the terms "trip" and "ann", and a collection named "Road
                            // Trip" is kept by the first term.
                            if (cluster.getName().toLowerCase().contains(search)) {
                                filtered.add(cluster);
                            } else if (cluster.getUserIds() != null && !cluster.getUserIds().isEmpty()) {
                                for (UserId id : cluster.getUserIds()) {
                                    // Members without a cached user entry are skipped instead of
                                    // failing the search.
                                    UserInfo info = session.getUserInfoCache().get(id);
                                    if (info == null) {
                                        continue;
                                    }
                                    if (info.getFirstName() != null
                                            && info.getFirstName().toLowerCase().startsWith(search)
                                            || info.getLastName() != null
                                            && info.getLastName().toLowerCase().startsWith(search)) {
                                        // A member match sets breakLoop so both the member loop
                                        // and the term loop stop for this collection. A name match
                                        // does not stop the loop, but the set ignores repeat adds.
                                        breakLoop = true;
                                        filtered.add(cluster);
                                        break;
                                    } else if (info.getEmail().substring(0, info.getEmail().indexOf("@"))
                                            .toLowerCase().contains(search)) {
                                        breakLoop = true;
                                        filtered.add(cluster);
                                        break;
                                    }
                                }
                                // Ends the term loop once any member has matched.
                                if (breakLoop) {
                                    break;
                                }
                            }
                        }
                    }

                    // Type specific search
                    if (typeConstraint != null) {
                        // Personal or shared
                        if (typePersonalLabel.equals(typeConstraint) && cluster.isShared()) {
                            filtered.remove(cluster);
                        } else if (typeSharedLabel.equals(typeConstraint) && !cluster.isShared()) {
                            filtered.remove(cluster);
                        }
                    }

                    // Published specific search
                    if (publishConstraint != null) {
                        // Publish or not published
                        if (publishedLabel.equals(publishConstraint) && !cluster.isPublic()) {
                            filtered.remove(cluster);
                        } else if (notPublishedLabel.equals(publishConstraint) && cluster.isPublic()) {
                            filtered.remove(cluster);
                        }
                    }
                }

                    return null;
            });
        }

        // Matching collections are shown in a new condensed adapter and handed to the drilldown as
        // its results. No matches shows the placeholder and gives the drilldown an empty result
        // array.
        if (!filtered.isEmpty()) {
            hideEmptyPlaceholder();

            List<ViewCluster> sorted = Lists.newArrayList(filtered);
            Collections.sort(sorted, dateModifiedComparator);
            ViewClusterArray array = ViewClusterArray.fromList(sorted);
            CondensedClusterAdapter adapter = new CondensedClusterAdapter(getActivity(), array, getItemSelectedListener());
            setAdapter(adapter);

            getDrilldownController().setResults(array);
        } else {
            showEmptyPlaceholder();
            getDrilldownController().setResults(new SimpleDataArray(Collections.emptyList()));
        }
    }

    @Override
    protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
        return AbstractAnalyticsEvent.ViewType.COLLECTIONS;
    }

    @Override
    protected CategoryGroup getCategoryGroup() {
        // The collection category is used by the action bar, the sticky adapter and the navigation
        // state.
        return CategoryGroup.COLLECTION;
    }

    protected boolean restoreActivityChrome() {
        return true;
    }

    @Override
    protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
        return DrawerNavigationModelItem.Type.Collections;
    }

    /**
     * We intercept the flow navigation event for when a cluster is open so that we can close it instead.
     */
    @Override
    protected boolean selectDefaultTab() {
        if (isCollectionOpen()) {
            zoomOut();
            return true;
        }
        return super.selectDefaultTab();
    }

    @Override
    public void loadFragment() {
        // If the main activity holds exactly one pending ViewCluster argument for the loops tab,
        // that collection opens directly. The entry is removed so it does not reopen later, the
        // adapter is rebuilt, and onItemsAdded then shows the flat view because currentCluster is
        // set.
        super.loadFragment();

        FragmentActivity desiredActivity = getActivity();
        if (desiredActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) desiredActivity;
            int loopIndex = getBottomBar().findPositionForTabWithId(R.id.tab_loops);
            Object[] args = activity.getPendingArgs().get(loopIndex);
            if (args != null && args.length == 1 && args[0] instanceof ViewCluster) {
                currentCluster = (ViewCluster) args[0];
                activity.getPendingArgs().remove(loopIndex);
                setAdapter(createAdapter(getActivity(), (AbstractDataArray) getDataArray(), getItemSelectedListener()));
                onItemsAdded(((AbstractDataArray) getDataArray()).getChildren());
            }
        }

        if (getSkydroidActivity() != null) {
            // This is paired with the removal in unloadFragment, so the listener is registered
            // only while loaded.
            getSkydroidActivity().addOnBackPressedListener(backPressedListener);
        }
    }

    @Override
    protected void unloadFragment() {
        // After the parent unloads, the back listener is removed to match loadFragment, and
        // setDetailsVisible is called with true.
        super.unloadFragment();
        if (getSkydroidActivity() != null) {
            getSkydroidActivity().removeOnBackPressedListener(backPressedListener);
        }
        setDetailsVisible(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Playback wiring is set up only while no manager is held. It registers a local receiver
        // for the state, track and close actions, then starts the service and binds to it with
        // BIND_AUTO_CREATE. playbackRegistered tells onDestroyView that teardown is needed.
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && playbackManager == null) {
            // Create the broadcast receiver to listen for track changes
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED");
            filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED");
            filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, filter);
            // Starting the service as well as binding keeps it running as a started service after
            // this fragment unbinds.
            getActivity().startService(MediaPlaybackService.createIntent(getActivity()));
            getActivity().bindService(MediaPlaybackService.createIntent(getActivity()), serviceConnection, Context.BIND_AUTO_CREATE);
            playbackRegistered = true;
        }

        if (getActivity() != null) {
            // Create the action bar for the Collections fragment
            actionBarView = new UpActionBarCustomView(getActivity(), getSkydroidActivity().getMultiChoiceManager(), getCategoryGroup());
            actionBarView.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
            actionBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (headerClickListener != null) {
                        headerClickListener.onHeaderClicked(actionBarView, 0);
                    }
                }
            });

            // Create the UpActionBarCustomView for the Collections fragment
            detailsHeaderBar = new UpActionBarCustomView(getActivity(), getSkydroidActivity().getMultiChoiceManager());
            detailsHeaderBar.setBackgroundColor(Color.TRANSPARENT);
            detailsHeaderBar.setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
            detailsHeaderBar.setActionBarLayoutParams(true);
            detailsHeaderBar.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
            detailsHeaderBar.setText(getString(R.string.menu_done));

            detailsHeaderBar.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDetailsVisible(false);
                }
            });

            // Create the CollectionDetailsView for the Collections fragment
            detailsView = new CollectionDetailsView(getActivity());
            detailsView.setLoopDetailsListener(loopDetailsListener);
            detailsView.setHeader(detailsHeaderBar);

            // The panel is added over the fragment's content only when the root view is a
            // ViewGroup.
            if (getView() instanceof ViewGroup) {
                ViewGroup rootView = (ViewGroup) getView();
                // The panel covers the collection; its rows scroll below its header.
                rootView.addView(detailsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Teardown runs whenever onActivityCreated registered the receiver and bound the service.
        // The flags and the manager are cleared before unbinding.
        if (getActivity() != null && playbackRegistered) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
            serviceBound = false;
            playbackRegistered = false;
            playbackManager = null;
            getActivity().unbindService(serviceConnection);
        }
        // The parent's teardown runs after the receiver and service binding are released.
        super.onDestroyView();
    }

    @Override
    public int getSelectionFlags() {
        return 8192;
    }

    @Override
    protected boolean canZoomOut() {
        return true;
    }

    @Override
    protected boolean isScrollerEnabled() {
        return false;
    }

    private BroadcastReceiver playbackReceiver = new MediaPlaybackReceiver();

    private final class MediaPlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a collection is open and its adapter has a playlist section.
            // trackIndex is where the service's current audio document sits in that playlist, and
            // -1 means it is not in this collection.
            String action = intent.getAction();

            PlaylistAdapter playlistAdapter = null;
            int trackIndex = -1;
            RecyclerView.Adapter adapter = getCurrentAdapter();

            if (currentCluster != null && adapter instanceof StickyHeaderAdapter) {

                StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) adapter;
                playlistAdapter = findPlaylistAdapter(stickyHeaderAdapter);

                if (playlistAdapter != null) {
                    trackIndex = playlistAdapter.indexOf(playbackManager.getCurrentAudioDocument());
                    if (trackIndex >= 0) {
                        switch (action) {
                            // The playback state is read from an ordinal extra, which defaults to
                            // UNKNOWN's ordinal, then mapped back through values() and applied to
                            // the row at trackIndex.
                            case "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED":
                                if (playlistAdapter != null && (trackIndex >= 0)) {
                                    MediaPlaybackService.PlaybackState playbackState = MediaPlaybackService.PlaybackState.values()[intent.getIntExtra("com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE", MediaPlaybackService.PlaybackState.UNKNOWN.ordinal())];
                                    updatePlaybackState(playlistAdapter, playbackState, trackIndex);
                                }
                                break;
                            case "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED":
                                // Track changes select the position from the intent's track-index
                                // extra, with a default of -1, rather than the locally computed
                                // trackIndex, and then refresh the playlist adapter.
                                playlistAdapter.setSelectedPosition(intent.getIntExtra("com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_TRACK_INDEX", -1));
                                refreshAdapter(playlistAdapter);
                                break;
                        }
                    }

                    // The close action is handled even when the current track is not in this
                    // playlist: the playlist is marked STOPPED and the list is refreshed.
                    if (action.equals("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE")) {
                        playlistAdapter.onPlaybackStateChanged(MediaPlaybackService.PlaybackState.STOPPED);
                        refreshList();
                    }

                }
            }
        }
    }

    /**
     * Runs only while a manager is held. After a 1000 ms delay it checks the adapter, cluster and
     * manager again, since any of them may have changed, copying the field to a local so the null
     * check and later uses see the same manager.
     */
    private void schedulePlaybackHighlightSync() {
        if (playbackManager != null) {
            UiThreadHelper.getInstance().runDelayed(new Runnable() {
                @Override
                public void run() {
                    PlaylistAdapter playlistAdapter = null;
                    RecyclerView.Adapter adapter = getCurrentAdapter();

                    if (currentCluster != null && adapter instanceof StickyHeaderAdapter) {
                        playlistAdapter = findPlaylistAdapter((StickyHeaderAdapter) adapter);
                        MediaPlaybackService.MediaPlaybackManager playbackManager = CollectionPowerUpFragment.this.playbackManager;
                        if (playlistAdapter != null && playbackManager != null) {
                            int trackIndex = playlistAdapter.indexOf(playbackManager.getCurrentAudioDocument());
                            if (trackIndex >= 0) {
                                updatePlaybackState(playlistAdapter, playbackManager.getPlaybackState(), trackIndex);
                            }
                        }
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Selects the playing row and passes the state to the playlist. It ignores a null adapter or a
     * negative index.
     */
    private void updatePlaybackState(PlaylistAdapter adapter, MediaPlaybackService.PlaybackState state, int trackIndex) {
        if (adapter != null && (trackIndex >= 0)) {
            adapter.setSelectedPosition(trackIndex);
            adapter.onPlaybackStateChanged(state);
        }
    }

    /**
     * Stores the binder as the playback manager when the service connects and clears it on
     * disconnect. serviceBound follows the same two events.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpLog.debug(TAG, "Connected to service.");
            playbackManager = ((MediaPlaybackService.MediaPlaybackManager) service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            UpLog.debug(TAG, "Disconnected from service.");
            playbackManager = null;
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;

    private boolean playbackRegistered = false;

    @Override
    protected void onAudioClicked(View view, int viewType, int offsetPosition, DocumentItem item, DataArray dataArray) {
        // Clicking the track that is already current toggles play and pause. Any other track
        // starts the whole array from offsetPosition, and a RuntimeException is only logged.
        // Nothing happens before the service connects.
        if (playbackManager != null) {
            if (item != null && item.equals(playbackManager.getCurrentAudioDocument())) {
                playbackManager.togglePlayPause();
            } else {
                try {
                    playbackManager.playList(dataArray.getChildren(), offsetPosition);
                } catch (RuntimeException e) {
                    UpLog.error(TAG, "Error playing track : " + item.getName());
                }
            }
        }
    }

    /**
     * Returns the first section that is a PlaylistAdapter, or null when the collection has no
     * playlist section.
     */
    private PlaylistAdapter findPlaylistAdapter(StickyHeaderAdapter stickyHeaderAdapter) {
        PlaylistAdapter playlistAdapter = null;

        for (SectionAdapter sectionAdapter : stickyHeaderAdapter.getSections()) {
            if (sectionAdapter instanceof PlaylistAdapter) {
                playlistAdapter = (PlaylistAdapter) sectionAdapter;
                break;
            }
        }

        return playlistAdapter;
    }

    @Override
    protected void showActionBar(UpActionBarCustomView actionBarCustomView) {
        // After the parent shows the bar, its action button opens the details panel for the open
        // collection, and offline mode is switched on when no network is connected.
        super.showActionBar(actionBarCustomView);

        actionBarCustomView.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
        actionBarCustomView.setOnActionButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detailsView.show(currentCluster);
            }
        });

        actionBarCustomView.setOfflineMode(!NetworkStateReceiver.isNetworkConnected(getActivity()));
    }

    @Override
    public UpActionBarCustomView getActionBarCustomView() {
        return actionBarView;
    }

    /**
     * @return The first child of the collection list, while no single collection is open
     */
    public Optional<View> getFirstCollectionView() {
        // The view returned is the RecyclerView's first attached child, which is the first row
        // laid out on screen, not necessarily adapter item 0.
        RecyclerView.Adapter adapter = getCurrentAdapter();
        if (!isCollectionOpen() && adapter != null && adapter.getItemCount() > 0) {
            View view = getRecyclerView().getChildAt(0);
            return Optional.fromNullable(view);
        }

        return Optional.absent();
    }

    /**
     * Removing the collection returns to the list, and saving refreshes the title and subtitle.
     * Opening shows the details header and switches the app bar out of legacy mode. Closing
     * reverses that only when the host is MainActivity.
     */
    private CollectionDetailsView.LoopDetailsListener loopDetailsListener = new CollectionDetailsView.LoopDetailsListener() {
        @Override
        public void onCollectionRemoved() {
            zoomOut();
        }

        @Override
        public void onSaved() {
            if (actionBarView != null && currentCluster != null) {
                actionBarView.setText(currentCluster.getName());
                updateSubtitle(actionBarView);
            }
        }

        @Override
        public void onOpening() {
            AbstractSkydroidActivity activity = getSkydroidActivity();
            if (activity != null) {
                detailsHeaderBar.setOfflineMode(!NetworkStateReceiver.isNetworkConnected(getActivity()));
                detailsHeaderBar.setVisibility(View.VISIBLE);
                activity.setLegacyAppBarMode(false);
                activity.showActionBarContent();
            }
        }

        @Override
        public void onClosed() {
            AbstractSkydroidActivity activity = getSkydroidActivity();
            if (activity instanceof MainActivity) {
                detailsHeaderBar.setVisibility(View.GONE);
                activity.setLegacyAppBarMode(true);
                activity.hideActionBarContent();
            }
        }
    };

    /**
     * Passes the flag unchanged to detailsView.hide and returns that result. It returns false when
     * the panel has not been created.
     */
    private boolean setDetailsVisible(boolean visible) {
        if (detailsView != null) {
            return detailsView.hide(visible);
        }

        return false;
    }

    protected boolean isBackNavigable() {
        if (detailsView != null && detailsView.isShowing()) {
            // not back navigable while the details view is showing
            return false;
        }

        return true;
    }

    /**
     * Consumes the back press by closing the details panel while that panel is visible; otherwise
     * it lets other handlers run.
     */
    private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener = new AbstractSkydroidBaseActivity.OnBackPressedListener() {
        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
            if (detailsView.getVisibility() == View.VISIBLE) {
                setDetailsVisible(false);
                return true;
            }
            return false;
        }
    };

    @Override
    protected boolean isCondensedAllowed() {
        return true;
    }
}
