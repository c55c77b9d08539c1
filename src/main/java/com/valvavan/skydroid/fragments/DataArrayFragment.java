/*
 * Shows one lazily created data array in a RecyclerView and keeps the list, the single-file pager,
 * the multi-selection bar and the collection sheets in step with each other. The activity
 * lifecycle drives it: onViewCreated pulls views from the pinned header layout, onActivityCreated
 * builds the data array and calls loadFragment, onResume subscribes to loading and sets up
 * drilldown, and onDestroyView unloads. Data callbacks go through dataChangedListener into
 * refreshVisibleSections and the placeholder logic. Taps go through clusteredItemListener, which
 * either toggles items in the shared SelectionHelper or opens the pager. When the pager moves,
 * shrink events point it back to the matching list cell.
 */
package com.valvavan.skydroid.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.roughike.bottombar.BottomBar;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.AbstractSkydroidFragment;
import com.valvavan.skydroid.AbstractSkydroidStandaloneActivity;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.AppBackgroundedAnalyticsEvent;
import com.valvavan.skydroid.analytics.FirstItemLoadedAnalyticsEvent;
import com.valvavan.skydroid.analytics.ScrollingStoppedAnalyticsEvent;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.collections.view.ShareToCollectionSheet;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ClusterArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.watcher.DataWatchers;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.ui.DrilldownController;
import com.valvavan.skydroid.events.ShrinkControllerEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpDeletionManager;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.onboarding.OnboardingManager;
import com.valvavan.skydroid.preview.SingleFilePagerView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.UpLinearLayoutManager;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.UploadDuplicateDetectorWrapperAdapter;
import com.valvavan.skydroid.ui.navigation.UpBottomBar;
import com.valvavan.skydroid.ui.view.EmptyPlaceholderView;
import com.valvavan.skydroid.ui.view.MustacheView;
import com.valvavan.skydroid.ui.view.PinnedHeaderLayout;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.ui.view.UpContextualButtonBarView;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.ViewHolderUtil;
import com.valvavan.skydroid.view.SkydroidProgressView;
import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Set;

import valvavan.activityfeed.ActivityContext;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.UiCategory;
import valvavan.views.ViewId;

/**
 * Base fragment that shows a {@link DataArray} in a {@link RecyclerView}.  It handles data loading, multi
 * selection, the {@link SingleFilePagerView} and the collection sheets.
 * <p/>
 * Subclasses provide the data and its presentation through {@link #createAdapter(Context, DataArray,
 * SelectionHelper.OnClusteredItemSelectedListener)} and {@link #createDataArray()}.
 */
public abstract class DataArrayFragment<D extends DataArray<?> & CategoryGroup.Provider> extends AbstractSkydroidFragment implements MosaicAdapter.ReloadListener {

    private static final String TAG = "DataArrayFragment";

    /**
     * One slot holds whichever collection sheet was created first, add or share. It is filled
     * lazily by the two getOrCreate methods and set back to null when the sheet reports onHidden.
     */
    private AddToCollectionSheet addToCollectionSheet;

    private SkydroidProgressView progressView;

    private NavigationState navigationState;

    private PinnedHeaderLayout pinnedHeaderLayout;
    private DrilldownController drilldownController;

    private SingleFilePagerView filePagerView;

    private UpContextualButtonBarView contextualButtonBar;
    private ShareBottomSheetChooserView shareSheetChooser;

    /**
     * Borrowed from the hosting activity in setUpMultiChoiceManager and dropped in
     * releaseMultiChoiceManager. Every listener checks it for null, because taps can arrive after
     * unloading.
     */
    private UpMultiChoiceManager multiChoiceManager;

    /**
     * The adapter built by createAdapter. It outlives the view, so a later loadFragment can put
     * the same instance back on a new RecyclerView instead of building another.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Built once by createDataArray in onActivityCreated and kept across view recreation. Most
     * data paths read it through getDataArray().
     */
    private D dataArray;

    private RecyclerView recyclerView;

    /**
     * First visible position of the list, updated while scrolling.
     */
    protected int firstVisiblePosition;
    /**
     * Position passed with the last clicked item.
     */
    private int selectedPosition;
    /**
     * Maximum scroll index seen by the user.  Reported when this list is unloaded.
     */
    private int maxScrollIndex;
    /**
     * Starts at -1, so the first unloadFragment reports even when maxScrollIndex is still 0. After
     * that, a report is sent only when the user has scrolled further than the last reported value.
     */
    private int lastReportedMaxIndex = -1;

    /**
     * Gives the pager its mode, actions, cluster, category group and collection sheets by calling
     * back into this fragment. Subclasses can change what the pager sees by overriding those
     * getters.
     */
    private SingleFilePagerView.Delegate pagerDelegate = new SingleFilePagerView.Delegate() {

        @Override
        public int getFlags() {
            return DataArrayFragment.this.getPagerMode();
        }

        @Override
        public int getExtraFlags() {
            return DataArrayFragment.this.getPagerActions();
        }

        @Override
        public ViewCluster getCluster() {
            return DataArrayFragment.this.getViewCluster();
        }

        @Override
        public AddToCollectionSheet getCollectionSheet() {
            return DataArrayFragment.this.getOrCreateAddToCollectionSheet();
        }

        @Override
        public AddToCollectionSheet getShareCollectionSheet() {
            return DataArrayFragment.this.getOrCreateShareToCollectionSheet();
        }

        @Override
        public boolean hasActiveSheet() {
            return DataArrayFragment.this.isCollectionSheetShowing();
        }

        @Override
        public CategoryGroup getCategoryGroup() {
            return DataArrayFragment.this.getCategoryGroup();
        }
    };

    /**
     * Passes pager open, close and data changes to overridable hooks. Opening hides the activity
     * navigation, and closing shows it again.
     */
    private SingleFilePagerView.SingleFilePagerEventListener pagerEventListener = new SingleFilePagerView.SingleFilePagerEventListener() {
        @Override
        public void onPagerOpened() {
            onFilePagerOpened();
        }

        @Override
        public void onPagerClosed() {
            onFilePagerClosed();
        }

        @Override
        public void onDataArrayChanged(DataArray dataArray) {
            DataArrayFragment.this.onPagerDataArrayChanged(dataArray);
        }
    };

    /**
     * Listens for {@link ShrinkControllerEvent.Action#PAGER_ITEM_SELECTED} to look up the view associated with the
     * selected item, so the file pager can animate to it.
     */
    private SkydroidEventListener<ShrinkControllerEvent> shrinkControllerListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onShrinkEvent((ShrinkControllerEvent) event);
        }

        // Any action other than PAGER_ITEM_SELECTED is ignored. The event's pager position is
        // checked against the adapter's data array before the item is trusted.
        public void onShrinkEvent(ShrinkControllerEvent event) {
            if (event.getAction() == ShrinkControllerEvent.Action.PAGER_ITEM_SELECTED) {
                final int pagerPosition = event.getPagerPosition();
                final DocumentItem documentItem = event.getDocument();

                final RecyclerView.Adapter adapter = findAdapterForItem(documentItem);

                // The old target is cleared first. If no matching cell is found below, the pager
                // has no view to animate to.
                filePagerView.setViewToAnimateTo(null);

                if (adapter instanceof AbstractDataArrayAdapter) {
                    final AbstractDataArrayAdapter dataArrayAdapter = (AbstractDataArrayAdapter) adapter;
                    final DataArray dataArray = dataArrayAdapter.getDataArray();
                    // Needs loaded children, an in-range pager position and a DocumentItem at that
                    // position. For example, a pager position of 7 with only 5 loaded children
                    // skips the animation setup.
                    if (dataArray != null && dataArray.hasLoadedChildren() && pagerPosition < dataArray.childrenCount() && dataArray.getDataItem(pagerPosition) instanceof DocumentItem) {
                        // documents are looked up by their position in the list
                        if (documentItem.getUiCategory() == UiCategory.DOCUMENTS) {
                            prepareDocumentAnimation(documentItem);
                        } else {
                            prepareItemAnimation(dataArrayAdapter, documentItem);
                        }
                    }
                }
            }
        }
    };

    /**
     * Saved in unloadFragment from the pager's shown state, so subclasses can see through
     * wasPagerOpen() whether the pager was open when the view was torn down.
     */
    private boolean pagerWasOpen = false;

    private SkydroidOrientationListener.OrientationListener orientationListener = new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int orientation) {
            updateLayoutForOrientation();
        }
    };

    /**
     * The order matters. An open collection sheet takes the back press first. Next, any fragment
     * class other than ActivityFeedFragment in MainActivity resets to the default tab. Otherwise
     * false lets the activity handle it. The check compares exact classes, so a subclass of
     * ActivityFeedFragment takes the tab branch.
     */
    private AbstractSkydroidBaseActivity.OnBackPressedListener onBackPressedListener = new AbstractSkydroidBaseActivity.OnBackPressedListener() {
        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
            if (isCollectionSheetShowing()) {
                getOrCreateAddToCollectionSheet().onBackPressed();
                return true;
            }
            // selectDefaultTab returns true here, so the back press counts as handled even when no
            // bottom bar exists.
            if (DataArrayFragment.this.getClass() != ActivityFeedFragment.class && DataArrayFragment.this.getActivity() instanceof MainActivity) {
                return selectDefaultTab();
            }
            return false;
        }
    };

    /**
     * Subscribed to the data array by subscribeToDataArray. Each callback passes to a protected
     * hook, so subclasses change behaviour by overriding onItemsAdded, onItemsRemoved,
     * onItemsUpdated or onDataError.
     */
    protected OnDataChangedListener dataChangedListener = new OnDataChangedListener() {
        @Override
        public void onAdded(List added) {
            // Callbacks are dropped when the fragment has no activity or when isDetached() returns true.
            if (getActivity() != null && !isDetached()) {
                DataArrayFragment.this.onItemsAdded(added);
                refreshVisibleSections();
                // Empty data wins over the adapter check. The progress view is hidden only when
                // data is known empty, or when an adapter is attached and at least one child has
                // loaded. In any other case it stays as it was.
                if (isDataEmpty()) {
                    DataArrayFragment.this.showEmptyPlaceholder();
                    DataArrayFragment.this.progressView.setVisibility(View.GONE);
                } else if (DataArrayFragment.this.getCurrentAdapter() != null && DataArrayFragment.this.getDataArray().hasLoadedChildren()
                        && DataArrayFragment.this.getDataArray().childrenCount() > 0) {
                    DataArrayFragment.this.progressView.setVisibility(View.GONE);
                    hideEmptyPlaceholder();
                }
            }
        }

        @Override
        public void onInserted(List inserted) {
            // Inserts take the same path as appends, including the refresh and the placeholder
            // update.
            this.onAdded(inserted);
        }

        @Override
        public void onRemoved(List removed) {
            if (getActivity() != null && !isDetached()) {
                onItemsRemoved(removed);
            }
        }

        @Override
        public void onUpdated(List updated) {
            if (getActivity() != null && !isDetached()) {
                onItemsUpdated(updated);
            }
        }

        @Override
        public void onError(Exception ex) {
            if (getActivity() != null && !isDetached()) {
                onDataError(ex);
            }
        }
    };

    // this listener is used when user taps on a cell in the list
    private SelectionHelper.OnClusteredItemSelectedListener clusteredItemListener = new SelectionHelper.OnClusteredItemSelectedListener() {
        // While multi-selection is on, a tap toggles the item in the SelectionHelper singleton and
        // tells the manager the position and new state. Without multi-selection it becomes a
        // normal click. Nothing happens before setUpMultiChoiceManager has found a manager.
        @Override
        public void onItemSelectedInArray(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
            if (multiChoiceManager != null) {
                if (SelectionHelper.getInstance().isSelectionEnabled()) {
                    // UpShot items and comment rows cannot be selected. The tap is swallowed
                    // without opening them.
                    if (docItem instanceof UpShotDocumentItem || v instanceof CommentItemView) return;

                    // Removal uses the position SelectionHelper stored for the item, not the
                    // tapped position, so the manager is told the index the item was added under.
                    if (SelectionHelper.getInstance().containsItem(docItem)) {
                        int pos = SelectionHelper.getInstance().getPositionOf(docItem);
                        if (SelectionHelper.getInstance().removeItem(pos, docItem)) {
                            multiChoiceManager.onItemChecked(pos, 0L, false);
                        }
                    } else {
                        if (SelectionHelper.getInstance().addItem(position, docItem)) {
                            multiChoiceManager.onItemChecked(position, 0L, true);
                        }
                    }
                    // The count comes from SelectionHelper after the change, so the action bar
                    // shows the real total even when add or remove returned false.
                    multiChoiceManager.updateSelectionCount(SelectionHelper.getInstance().getSelectedCount());
                    refreshList();
                } else {
                    // simple item selection
                    onItemClicked(v, position, rowIndex, docItem, array);
                }
            }
        }

        @Override
        public void onClusterSelected(int clusterId, List<? extends DocumentItem> cluster) {
            if (multiChoiceManager != null && SelectionHelper.getInstance().isSelectionEnabled()) {
                // A cluster counts as selected only when its first and last items are selected and
                // the overall count is at least the cluster size. Example: a 5-item cluster with
                // both ends selected but only 4 items selected overall fails the check, so
                // addItems is called instead of removeItems. Empty or null clusters are ignored.
                if (cluster != null && !cluster.isEmpty()) {
                    // if both ends of cluster are selected
                    boolean clusterSelected = (SelectionHelper.getInstance().containsItem(cluster.get(0)) && SelectionHelper.getInstance().containsItem(cluster.get(cluster.size() - 1)) && SelectionHelper.getInstance().getSelectedCount() >= cluster.size());
                    if (clusterSelected) {
                        if (SelectionHelper.getInstance().removeItems(clusterId, cluster)) {
                            multiChoiceManager.onItemChecked(clusterId, 0L, false);
                        }
                    } else {
                        if (SelectionHelper.getInstance().addItems(clusterId, cluster)) {
                            multiChoiceManager.onItemChecked(clusterId, 0L, true);
                        }
                    }
                    multiChoiceManager.updateSelectionCount(SelectionHelper.getInstance().getSelectedCount());
                    refreshList();
                }
            }
        }

        @Override
        public void onItemSelected(View selectedView, int itemPosition, int rowOfItem, DocumentItem docItem) {
            // This is the long-press path. It needs a manager, a network connection
            // (isSelectionAllowed), selection not yet on, and a non-UpShot item. It then starts
            // multi-selection and passes the item to onItemSelectedInArray so it can be checked.
            if (multiChoiceManager != null && isSelectionAllowed() &&
                    !SelectionHelper.getInstance().isSelectionEnabled() &&
                    !(docItem instanceof UpShotDocumentItem)) {
                multiChoiceManager.enterMultiSelection(true);

                if (docItem != null) {
                    onItemSelectedInArray(selectedView, itemPosition, rowOfItem, docItem, getDataArray());
                }
            }
        }
    };

    private UpMultiChoiceManager.Delegate multiChoiceDelegate = new UpMultiChoiceManager.Delegate() {
        @Override
        public Set<? extends DocumentItem> getItemsAt(int position) {
            // Returns the selected set stored under the given position in SelectionHelper's map,
            // cast raw to the delegate's set type.
            return (Set) SelectionHelper.getInstance().getSelectedItems().get(position);
        }

        @Override
        public int getSelectionFlags() {
            return DataArrayFragment.this.getSelectionFlags();
        }

        @Override
        public boolean isShareEnabled() {
            return DataArrayFragment.this.isShareEnabled();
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
        public void onActionModeCreated(ActionMode actionMode) {
            DataArrayFragment.this.onActionModeStarted();
        }

        @Override
        public boolean isReadOnly() {
            return DataArrayFragment.this.isCollectionSheetShowing();
        }

        @Override
        public AddToCollectionSheet getAddToCollectionSheet() {
            return DataArrayFragment.this.getOrCreateAddToCollectionSheet();
        }

        @Override
        public AddToCollectionSheet getRemoveFromCollectionSheet() {
            return DataArrayFragment.this.getOrCreateShareToCollectionSheet();
        }

        @Override
        public ShareBottomSheetChooserView getShareChooser() {
            return DataArrayFragment.this.getShareSheetChooser();
        }

        @Override
        public UpContextualButtonBarView getContextualButtonBar() {
            return DataArrayFragment.this.getContextualButtonBar();
        }

        @Override
        public CategoryGroup getCategoryGroup() {
            return DataArrayFragment.this.getCategoryGroup();
        }

        @Override
        public ViewCluster getViewCluster() {
            return DataArrayFragment.this.getViewCluster();
        }

        @Override
        public boolean supportsAction(int actionId) {
            // all actions are allowed
            return true;
        }
    };

    /**
     * Lets the shared manager switch this fragment's list in and out of selection mode. The
     * listener is attached in setUpMultiChoiceManager and detached on release.
     */
    UpMultiChoiceManager.OnMultiSelectionStateChangedListener multiSelectionListener = new UpMultiChoiceManager.OnMultiSelectionStateChangedListener() {
        @Override
        public void onSelectionStarted() {
            DataArrayFragment.this.onMultiSelectionStarted();
        }

        @Override
        public void onSelectionEnded() {
            DataArrayFragment.this.onMultiSelectionEnded();
        }
    };

    /**
     * Deletion results can arrive off the UI thread, so the success toast is posted through
     * UiThreadHelper.
     */
    private UpDeletionManager.DeletionTaskListener deletionTaskListener = new UpDeletionManager.DeletionTaskListener() {
        @Override
        public void onDeletionSucceeded() {
            // The batch reports from the task worker thread; a toast needs the UI thread.
            UiThreadHelper.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // getActivity() is read when the runnable runs. If the fragment has detached
                    // by then, the toast gets a null context.
                    Toast.makeText(getActivity(), R.string.deleting_items, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onDeletionFailed() {

        }
    };

    /**
     * The {@link MosaicAdapter} and the {@link DocumentItem} within it that the list scrolls back to after a
     * configuration change.
     */
    MosaicAdapter mosaicAdapter = null;
    DocumentItem selectedItem = null;

    /**
     * Scroll callbacks go to the overridable onListScrolled hook first. Then the furthest scroll
     * index is updated for the analytics that unloadFragment reports.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            DataArrayFragment.this.onListScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = DataArrayFragment.this.getLayoutManager();
            if (layoutManager == null) return;

            // Both positions come from the layout manager and can be RecyclerView.NO_POSITION (-1)
            // when nothing is laid out.
            final int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            final int visibleItemCount = lastVisiblePosition - firstVisiblePosition + 1;
            final int totalItemCount = layoutManager.getItemCount();

            DataArrayFragment.this.onListScrolled(recyclerView, dx, dy, firstVisiblePosition, lastVisiblePosition, visibleItemCount, totalItemCount);

            // The index is recomputed only when the first visible position has changed and is a
            // real position (not -1). This also keeps the firstVisiblePosition field free of -1.
            if (!(DataArrayFragment.this.firstVisiblePosition == firstVisiblePosition || firstVisiblePosition == -1)) {
                DataArrayFragment.this.firstVisiblePosition = firstVisiblePosition;

                // Both counts are checked first, so an empty list cannot divide by zero.
                if (visibleItemCount != 0 && totalItemCount != 0) {
                    // Integer arithmetic. With 100 items and 10 visible, 100/10 is 10. At first
                    // position 50, 50*10/100 gives 5. The result only ever raises maxScrollIndex.
                    int maxIndexSeen = firstVisiblePosition * (totalItemCount / visibleItemCount) / totalItemCount;
                    if (maxIndexSeen > DataArrayFragment.this.maxScrollIndex) {
                        DataArrayFragment.this.maxScrollIndex = maxIndexSeen;
                    }
                }
            }
        }
    };

    /**
     * The default cluster comes from getViewCluster. shouldIncludeSource is read by the share
     * chooser's onShow to set whether it consumes a search result.
     */
    private AddToCollectionSheet.Delegate addToCollectionDelegate = new AddToCollectionSheet.Delegate() {
        @Override
        public ViewCluster getDefaultCluster() {
            return DataArrayFragment.this.getViewCluster();
        }

        @Override
        public boolean shouldIncludeSource() {
            return false;
        }
    };

    private boolean pendingLoad;

    protected SingleFilePagerView getFilePagerView() {
        return filePagerView;
    }

    protected SingleFilePagerView.Delegate getPagerDelegate() {
        return pagerDelegate;
    }

    /**
     * A header tap ends multi-selection if it is on. Otherwise it calls the action bar view's
     * header action, but only when that view is on screen. Both are blocked while the pager or a
     * collection sheet is open.
     */
    public void onHeaderActionRequested() {
        if (!canPerformHeaderAction()) {
            return;
        }

        if (SelectionHelper.getInstance().isSelectionEnabled()) {
            if (multiChoiceManager != null) {
                multiChoiceManager.exitMultiSelection();
            }
        } else {
            final UpActionBarCustomView actionBarCustomView = getActionBarCustomView();
            if (actionBarCustomView != null && actionBarCustomView.isShown()) {
                actionBarCustomView.performHeaderAction();
            }
        }
    }

    protected void onFilePagerOpened() {
        hideActivityNavigation();
    }

    /**
     * Navigation comes back first. The pager's close animation is then aimed at the list cell of
     * the item it was showing when it closed, which may differ from the one that opened it.
     */
    protected void onFilePagerClosed() {
        showActivityNavigation();
        final DocumentItem currentDocumentItem = filePagerView.getCurrentDocumentItem();
        if (currentDocumentItem != null) {
            findViewToAnimateTo(getRecyclerView(), currentDocumentItem);
        }
    }

    private void hideActivityNavigation() {
        final AbstractSkydroidActivity activity = getSkydroidActivity();
        if (activity != null) {
            activity.hideNavigation();
            activity.setNavigationEnabled(false);
        }
    }

    private void showActivityNavigation() {
        final AbstractSkydroidActivity activity = getSkydroidActivity();
        if (activity != null) {
            activity.showNavigation();
            activity.setNavigationEnabled(true);
        }
    }

    /**
     * With a StickyHeaderAdapter, only sections that are completely visible are searched. A
     * section matches when it contains the item and its section id equals selectedPosition from
     * the last click. If none matches, the whole sticky adapter is returned, which is not an
     * AbstractDataArrayAdapter, so the shrink listener skips the animation.
     */
    protected RecyclerView.Adapter findAdapterForItem(DocumentItem documentItem) {
        final RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
        if (adapter instanceof StickyHeaderAdapter) {
            final Set<SectionAdapter> sections = ((StickyHeaderAdapter) adapter).getSectionsInRange(getLayoutManager().findFirstCompletelyVisibleItemPosition(), getLayoutManager().findLastCompletelyVisibleItemPosition());

            for (SectionAdapter sectionAdapter : sections) {
                if (sectionAdapter instanceof AbstractDataArrayAdapter) {
                    final AbstractDataArrayAdapter dataArrayAdapter = (AbstractDataArrayAdapter) sectionAdapter;
                    final DataArray dataArray = dataArrayAdapter.getDataArray();
                    // Example: the user clicked position 3, so selectedPosition is 3. A visible
                    // section with id 3 that contains the document is returned. A section with id
                    // 2 that holds the same item is passed over.
                    if (dataArray != null && dataArray.hasLoadedChildren() && dataArray.getChildren().contains(documentItem) && dataArrayAdapter.getSectionId() == selectedPosition) {
                        return sectionAdapter;
                    }
                }
            }

            return adapter;
        } else {
            return adapter;
        }
    }

    /**
     * Scrolls to the passed {@link DocumentItem}, expanding its card if needed, and asks the
     * {@link SingleFilePagerView} to animate to its view.
     *
     * @param documentItem The item which should be animated.
     */
    protected void prepareDocumentAnimation(final DocumentItem documentItem) {
        // Stays 0 when no child's listItemImage tag equals the item. The scroll then falls back to
        // the first visible position.
        int target = 0;
        for (int i = 0; i < getRecyclerView().getChildCount(); i++) {
            final View view = getRecyclerView().getChildAt(i);
            if (documentItem.equals(view.getTag(R.id.listItemImage))) {
                target = i;
                break;
            }
        }

        // Child indices count from the first visible adapter position. Example:
        // firstVisiblePosition 12 and target child 3 give adapter position 15.
        int actualPos = firstVisiblePosition + target;
        if (getRecyclerView().getAdapter() instanceof StickyHeaderAdapter) {
            StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) getRecyclerView().getAdapter();
            SectionAdapter sectionAdapter = stickyHeaderAdapter.findSection(actualPos);

            if (sectionAdapter instanceof ExpandableCardAdapter) {
                ExpandableCardAdapter expandableCardAdapter = (ExpandableCardAdapter) sectionAdapter;
                if (expandableCardAdapter.isExpandable()) {
                    expandableCardAdapter.expand();
                }
            }
        }

        // Scrolls one row above the target so it is not pinned to the top edge. Position 15
        // scrolls to 14, and 0 stays at 0.
        getLayoutManager().scrollToPosition(actualPos > 0 ? actualPos - 1 : 0);

        findViewToAnimateTo(getRecyclerView(), documentItem);
    }

    /**
     * Scrolls to the passed item in the presently-loaded {@link DataArray}, expanding its card if needed, and sets
     * the {@link SingleFilePagerView} to animate to its view.
     *
     * @param collectionItem The item which should be animated.
     */
    protected void prepareItemAnimation(AbstractDataArrayAdapter adapter, final DocumentItem collectionItem) {
        // Only an ExpandableCardAdapter is unwrapped: first its inner adapter, then one
        // UploadDuplicateDetector layer. A MosaicAdapter found there gives the item rows. A bare
        // MosaicAdapter is used directly below.
        final MosaicAdapter mosaicAdapter;
        final boolean isExpandable = adapter instanceof ExpandableCardAdapter;
        if (isExpandable) {
            AbstractDataArrayAdapter wrapped = ((ExpandableCardAdapter) adapter).getWrappedAdapter();
            if (wrapped instanceof UploadDuplicateDetectorWrapperAdapter) {
                wrapped = ((UploadDuplicateDetectorWrapperAdapter) wrapped).getWrappedAdapter();
            }
            if (wrapped instanceof MosaicAdapter) {
                mosaicAdapter = (MosaicAdapter) wrapped;
            } else {
                mosaicAdapter = null;
            }
        } else {
            mosaicAdapter = null;
        }
        MosaicAdapter ma = mosaicAdapter;

        if (ma == null && adapter instanceof MosaicAdapter) {
            ma = (MosaicAdapter) adapter;
        }

        if (ma != null) {
            // The item's index inside its own section. The sticky adapter turns it into a
            // list-wide start position.
            final int itemIndexInSection = ma.getItemIndex(collectionItem);
            final int startPosOfThatSection;
            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                // Example: item index 4 maps to list position 23. With positions 10 to 18 visible,
                // 23 lies outside, so the list scrolls to 23. With 20 to 30 visible, it stays put.
                startPosOfThatSection = ((StickyHeaderAdapter) getCurrentAdapter()).getStartPosition(adapter, itemIndexInSection);
            } else {
                startPosOfThatSection = itemIndexInSection;
            }
            final int firstPositionInView = getLayoutManager().findFirstVisibleItemPosition();
            final int lastPositionInView = getLayoutManager().findLastCompletelyVisibleItemPosition();
            // Moves the list only when the target start position lies outside the range given by
            // findFirstVisibleItemPosition() and findLastCompletelyVisibleItemPosition().
            if (startPosOfThatSection < firstPositionInView || startPosOfThatSection > lastPositionInView) {
                getLayoutManager().scrollToPosition(startPosOfThatSection);
            }

            if (isExpandable) {
                final ExpandableCardAdapter expandableCardAdapter = (ExpandableCardAdapter) adapter;
                final boolean expanded = expandableCardAdapter.isExpanded();
                // Index 0 is taken to be visible on a collapsed card, so the card expands only for
                // later items.
                if (!expanded && itemIndexInSection > 0) {
                    expandableCardAdapter.expand();
                }
            }
        }

        // Runs even when no MosaicAdapter was found, so the pager still gets a target if the cell
        // is already on screen.
        findViewToAnimateTo(getRecyclerView(), collectionItem);
    }

    /**
     * Walks the whole view tree depth first and calls setViewToAnimateTo for each cell whose
     * listItemImage tag equals the item. The break only leaves the current level, so a later match
     * elsewhere replaces an earlier one.
     */
    private void findViewToAnimateTo(ViewGroup viewGroup, DocumentItem item) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                // recursively go through viewGroups
                findViewToAnimateTo((ViewGroup) child, item);
            }

            // The cell must have a listItemImage child, and its own tag under that id must equal
            // the item. The image view, not the cell, becomes the animation target.
            final View listItemImageView = child.findViewById(R.id.listItemImage);
            if (listItemImageView != null) {
                if (item.equals(child.getTag(R.id.listItemImage))) {
                    filePagerView.setViewToAnimateTo(listItemImageView);
                    break;
                }
            }
        }
    }

    /**
     * Clustered arrays only need their visible sections redrawn. Other arrays are subscribed
     * again, which only takes effect while their children are still loading.
     */
    protected void onPagerDataArrayChanged(DataArray dataArray) {
        if (this.dataArray instanceof ClusterArray) {
            refreshVisibleSections();
        } else {
            subscribeToDataArray();
        }
    }

    /**
     * The click position is kept in selectedPosition for findAdapterForItem. docItem and its type
     * category must be non-null, because a switch on a null enum throws NullPointerException.
     */
    protected void onItemClicked(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
        selectedPosition = position;
        TypeCategory tc = docItem.getTypeCategory();
        // Photos and movies open the pager with PHOTOS_AND_VIDEOS. Audio navigates instead. Every
        // other type opens the pager with DOCUMENTS.
        switch (tc) {
            case IMAGE:
                onPhotoClicked(v, position, rowIndex, docItem, array);
                break;
            case MOVIE:
                onMovieClicked(v, position, rowIndex, docItem, array);
                break;
            case AUDIO:
                onAudioClicked(v, position, rowIndex, docItem, array);
                break;
            default:
                onDocumentClicked(v, position, rowIndex, docItem, array);
                break;
        }

        // Recent activity is recorded only for types other than audio and movie. Audio and movie
        // clicks leave no view record here.
        if (docItem instanceof DocumentItem) {
            if (tc != TypeCategory.AUDIO && tc != TypeCategory.MOVIE) {
                RecentActivityUtils.recordActivity(docItem, null, null, null, ActivityContext.SourceFilter.VIEW, null);
            }
        }
    }

    /**
     * Subclasses can override this method to change the behavior of selecting a photo item.  By default, it opens
     * the {@link SingleFilePagerView}.
     *
     * @see #onItemClicked(View, int, int, DocumentItem, DataArray)
     */
    protected void onPhotoClicked(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
        // The pager is positioned by rowIndex within the passed array, not by the list position.
        filePagerView.showAt(v, rowIndex, array, CategoryGroup.PHOTOS_AND_VIDEOS);
    }

    protected void onMovieClicked(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
        filePagerView.showAt(v, rowIndex, array, CategoryGroup.PHOTOS_AND_VIDEOS);
    }

    protected void onAudioClicked(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
        /* Navigate on audio file selections if called from MainActivity. */
        if (getActivity() instanceof MainActivity) {
            /*
             * Audio from the music view opens music for its album artist.
             */
            if (docItem instanceof AudioDocumentItem &&
                    docItem.getViewId().equals(SkydroidSettings.getInstance().getHomeViewId())) {
                ((MainActivity) getContext()).showMusic(((AudioDocumentItem) docItem).getSortAlbumArtist());
                /*
                 * Otherwise, show the fragment for the `ViewCluster` to which the tapped `DocumentItem`
                 * belongs.
                 */
            } else {
                ((MainActivity) getContext()).showCollectionById(docItem.getViewId());
            }
        }
        /* Log this action for debugging purposes. */
        else {
            UpLog.debug(TAG, "onAudioClicked in DataArrayFragment (not implemented)");
        }
    }

    protected void onDocumentClicked(View v, int position, int rowIndex, DocumentItem docItem, DataArray array) {
        filePagerView.showAt(v, rowIndex, array, CategoryGroup.DOCUMENTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored as the root view. The returned view comes from
        // wrapInCoordinatorLayout, and that is the view onViewCreated receives.
        setRootView(inflater.inflate(R.layout.view_list_view_with_static_header, container, false));
        return wrapInCoordinatorLayout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All list views come from the pinned header layout. This must run before any method that
        // uses recyclerView, placeholderView or progressView.
        pinnedHeaderLayout = (PinnedHeaderLayout) view.findViewById(R.id.genericListView);

        recyclerView = pinnedHeaderLayout.getListView();
        recyclerView.setOnScrollListener(scrollListener);
        mustacheView = pinnedHeaderLayout.getMustacheView();
        placeholderView = pinnedHeaderLayout.getPlaceholderView();
        placeholderView.setPlaceholderCategoryGroup(getCategoryGroup());
        progressView = pinnedHeaderLayout.getProgressView();

        // The share chooser is added before the button bar, so when both go into a
        // CoordinatorLayout the bar is drawn above it.
        setUpShareSheetChooser(view);
        setUpContextualButtonBar(view);

        // setup padding so recyclerview does not draw beneath system stuff
        applyTopPadding();
        applyNavigationPadding();
    }

    private void setUpContextualButtonBar(View v) {
        // Needs a live AbstractSkydroidActivity for its multi-choice manager. The bar is only
        // added as a bottom sheet when the view is a CoordinatorLayout.
        contextualButtonBar = new UpContextualButtonBarView(v.getContext(), getSkydroidActivity().getMultiChoiceManager());
        if (v instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            params.setBehavior(new BottomSheetBehavior());

            ((CoordinatorLayout) v).addView(contextualButtonBar, params);
            contextualButtonBar.attachBottomSheet(contextualButtonBar);
        }
    }

    protected UpContextualButtonBarView getContextualButtonBar() {
        return contextualButtonBar;
    }

    /**
     * The chooser is always created. It only gets a BottomSheetBehavior and a parent when that
     * parent is a CoordinatorLayout.
     */
    private void setUpShareSheetChooser(View parent) {
        shareSheetChooser = new ShareBottomSheetChooserView(parent.getContext());
        shareSheetChooser.setCategoryGroup(getCategoryGroup());
        if (parent instanceof CoordinatorLayout) {
            final CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            params.setBehavior(new BottomSheetBehavior());

            ((CoordinatorLayout) parent).addView(shareSheetChooser, params);
            shareSheetChooser.attachBottomSheet(shareSheetChooser);
        }

        shareSheetChooser.setDelegate(new ShareBottomSheetChooserView.Delegate() {
            @Override
            public void onInviteRequested() {
                // With the pager open, only the current item is shared. Otherwise the request goes
                // to the multi-choice manager's share listener.
                if (filePagerView.isPagerShown()) {
                    getOrCreateShareToCollectionSheet().show(Lists.newArrayList(filePagerView.getCurrentDocumentItem()));
                } else {
                    getSkydroidActivity().getMultiChoiceManager().getClickListener(UpMultiChoiceManager.MODE_SHARE).onClick(parent);
                }
            }

            @Override
            public void onShow() {
                // The value is whatever getAddToCollectionDelegate returns. The default delegate
                // answers false.
                shareSheetChooser.setConsumingSearchResult( getAddToCollectionDelegate().shouldIncludeSource() );
            }

            @Override
            public void onHidden() {
                // Hiding the chooser ends multi-selection through the activity's manager, so the
                // selected items are cleared.
                final AbstractSkydroidActivity activity = getSkydroidActivity();
                if (activity != null) {
                    activity.getMultiChoiceManager().exitMultiSelection();
                }
            }
        });
    }

    protected ShareBottomSheetChooserView getShareSheetChooser() {
        return shareSheetChooser;
    }

    protected boolean wasPagerOpen() {
        return pagerWasOpen;
    }

    /**
     * The pager is created once and reused when the view is recreated. An existing pager that is
     * still open is marked as moved so it will not animate from a resting position, and navigation
     * is hidden again.
     */
    protected void setUpFilePager() {
        if (filePagerView == null) {
            filePagerView = new SingleFilePagerView(getActivity(), pagerEventListener);
            filePagerView.setDelegate(getPagerDelegate());
        } else if (getFilePagerView().isPagerShown()) {
            getFilePagerView().setHasMovedWithinPager(true);

            AbstractSkydroidActivity activity = getSkydroidActivity();
            if (activity != null) {
                activity.hideNavigation();
            }
        }

        // The pager joins the root view's parent. The sheets are then brought to the front one by
        // one, so the add-to-collection sheet, brought last, ends on top of the chooser and button
        // bar, which in turn sit above the pager.
        attachFilePager((ViewGroup) getRootView().getParent());

        if (shareSheetChooser != null && shareSheetChooser.getParent() instanceof ViewGroup) {
            ((ViewGroup) shareSheetChooser.getParent()).bringChildToFront(shareSheetChooser);
        }


        if ( contextualButtonBar != null && contextualButtonBar.getParent() instanceof ViewGroup) {
            ((ViewGroup)contextualButtonBar.getParent()).bringChildToFront(contextualButtonBar);
        }

        if (addToCollectionSheet != null && addToCollectionSheet.getParent() instanceof ViewGroup) {
            // bring add-to-collection sheet to front
            ((ViewGroup) addToCollectionSheet.getParent()).bringChildToFront(addToCollectionSheet);
        }
    }

    /**
     * A null group skips attaching, but the pager padding is still applied for the current
     * navigation bar side.
     */
    protected void attachFilePager(ViewGroup viewGroup) {
        if(viewGroup != null) {
            filePagerView.attachTo(viewGroup);
        }
        applyPagerPadding();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Kept when the fragment's view is recreated, so the data and its loaded state survive.
        if (dataArray == null) {
            dataArray = createDataArray();
        }

        // The root's parent gets a fresh generated id each time. A null parent here throws
        // NullPointerException.
        View rootView = getRootView();
        ((ViewGroup) rootView.getParent()).setId(View.generateViewId());

        loadFragment();
        // getSkydroidActivity() must be non-null here. Unlike the other call sites, this line has
        // no null check.
        getSkydroidActivity().setOverlayEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes loadFragment and the event-bus registration from onResume while the views still
        // exist.
        unloadFragment();
    }

    public void scrollToTop() {
        // The threshold comes from resources and is passed to DisplayHelper with the list.
        DisplayHelper.scrollListToPosition(getRecyclerView(), getResources().getInteger(R.integer.scrollToTopDistanceThreshold));
    }

    /**
     * Either reattaches the kept adapter, shows the placeholder when no data array exists, or
     * builds a new adapter. Then it registers the back handler, the multi-choice manager and the
     * pager. Onboarding is asked last.
     */
    public void loadFragment() {
        UpLog.verbose(TAG, "loadFragment()");

        AbstractSkydroidActivity activity = getSkydroidActivity();

        // A kept adapter is put back only when the RecyclerView holds a different one. Data
        // already exists, so the progress view is hidden.
        if (adapter != null) {
            final RecyclerView.Adapter recyclerViewAdapter = getRecyclerView().getAdapter();
            if (recyclerViewAdapter != adapter) {
                setAdapter(adapter);
            }

            progressView.setVisibility(View.GONE);
        } else if (dataArray == null) {
            UpLog.debug(TAG, "createDataArray() returned null!");
            showEmptyPlaceholder();
        } else {
            // Built with the tap listener, so list cells report clicks and long presses to
            // clusteredItemListener.
            adapter = createAdapter(getActivity(), dataArray, getItemSelectedListener());
            recyclerView.setAdapter(adapter);
        }

        if (activity != null) {
            // Added on every load and removed in unloadFragment, which onDestroyView calls.
            activity.addOnBackPressedListener(onBackPressedListener);
        }

        // Must follow the adapter setup, because taps check the manager. The pager must exist
        // before onResume reads getFilePagerView().
        setUpMultiChoiceManager();
        setUpFilePager();

        OnboardingManager.getInstance().showOnboarding(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An open pager or sheet keeps the navigation hidden after returning to the fragment.
        if (getFilePagerView().isPagerShown() || isCollectionSheetShowing()) {
            AbstractSkydroidActivity activity = getSkydroidActivity();
            if (activity != null) {
                activity.hideNavigation();
            }
        }

        updateOfflineMode();

        if (getActionBarCustomView() != null) {
            getActionBarCustomView().refresh();
        }

        // Registered here on every resume and unregistered in unloadFragment.
        SkydroidEventBus.getInstance().register(shrinkControllerListener, ShrinkControllerEvent.class);

        AppBackgroundedAnalyticsEvent.recordSection( getCategoryGroup() );

        // True means a load is in flight and the spinner stays. Otherwise the placeholder shows
        // when there is no array, or when the array has no children and isDataEmpty agrees.
        if (subscribeToDataArray()) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
            if (dataArray == null || dataArray.childrenCount() == 0) {
                if (dataArray == null || isDataEmpty()) {
                    showEmptyPlaceholder();
                } else {
                    hideEmptyPlaceholder();
                }
            }
        }

        // need to wait for layout to be drawn to create drilldown
        pinnedHeaderLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Until the fragment has an activity the listener stays registered and
                        // retries on the next layout pass. The first pass with an activity builds
                        // drilldown and removes it.
                        if (getActivity() != null) {
                            setUpDrilldown();

                            // only do one time
                            pinnedHeaderLayout
                                    .getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        // Added here and removed in onPause().
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the addListener at the end of onResume, so orientation changes are not
        // handled while paused.
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }

    protected void unloadFragment() {
        UpLog.verbose(TAG, "unloadFragment()");

        // Stops shrink events from reaching a fragment whose views are being torn down.
        SkydroidEventBus.getInstance().unregister(shrinkControllerListener, ShrinkControllerEvent.class);

        // Example: maxScrollIndex 5 with last reported 3 sends 5. A later unload at 5 sends
        // nothing.
        if (maxScrollIndex > lastReportedMaxIndex) {
            ScrollingStoppedAnalyticsEvent.scrollingStopped(maxScrollIndex, getAnalyticsViewType());
            lastReportedMaxIndex = maxScrollIndex;
        }

        if (getFilePagerView() != null) {
            // Remembers whether the pager was open when the view went away.
            pagerWasOpen = getFilePagerView().isPagerShown();
        }

        AbstractSkydroidActivity activity = getSkydroidActivity();
        if (activity != null) {
            activity.removeOnBackPressedListener(onBackPressedListener);
        }

        releaseMultiChoiceManager();
    }

    /**
     * Also hides the progress view, so the spinner and the empty message never show together.
     */
    protected void showEmptyPlaceholder() {
        getProgressView().setVisibility(View.GONE);
        getPlaceholderView().setVisibility(View.VISIBLE);
    }

    protected void hideEmptyPlaceholder() {
        getPlaceholderView().setVisibility(View.GONE);
    }

    protected void setUpDrilldown() {
        // The default getNavigationState returns null, so drilldown is built only in subclasses
        // that supply a state. The controller is created once and attached again on later views.
        if (getNavigationState() != null) {
            if (drilldownController == null) {
                drilldownController = new DrilldownController(
                        pinnedHeaderLayout,
                        getSearchType(),
                        getDrilldownResultsListener());
            } else {
                drilldownController.attach(pinnedHeaderLayout, getSearchType());
            }

            drilldownController.updateNavigation(getNavigationState());
        }
    }

    protected DrilldownController getDrilldownController() {
        return drilldownController;
    }

    protected DrilldownController.OnDrilldownResultsLoadedListener getDrilldownResultsListener() {
        return null;
    }

    protected DrilldownController.SearchType getSearchType() {
        return DrilldownController.SearchType.TEXT_SEARCH_ONLY;
    }

    private EmptyPlaceholderView placeholderView;

    protected EmptyPlaceholderView getPlaceholderView() {
        // The category group is set again on every read, so the placeholder follows
        // getCategoryGroup if it changes.
        placeholderView.setPlaceholderCategoryGroup(getCategoryGroup());

        return placeholderView;
    }

    /**
     * Unwraps at most one ExpandableCardAdapter and then one UploadDuplicateDetector layer, in
     * that order. A wrapper nested the other way round is not reached.
     */
    protected void refreshAdapter(RecyclerView.Adapter adapter) {
        if (adapter instanceof ExpandableCardAdapter) {
            adapter = ((ExpandableCardAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof UploadDuplicateDetectorWrapperAdapter) {
            adapter = ((UploadDuplicateDetectorWrapperAdapter) adapter).getWrappedAdapter();
        }

        // Mosaic sections rebuild their rows. Any other adapter gets a full notifyDataSetChanged.
        if (adapter instanceof com.valvavan.skydroid.recycler.mosaic.MosaicAdapter) {
            ((com.valvavan.skydroid.recycler.mosaic.MosaicAdapter) adapter).refreshRows();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // An open pager is marked as moved so the close animation does not start from a stale
        // resting position after rotation.
        if (filePagerView.isPagerShown()) {
            // we rotated while pager was open, so don't animate from resting position
            filePagerView.setHasMovedWithinPager(true);
        }

        updateLayoutForOrientation();
        // Runs after the padding update, so the anchor is read from the position recorded before
        // rotation.
        captureScrollAnchor();
    }

    private void updateLayoutForOrientation() {
        applyTopPadding();
        applyNavigationPadding();
        refreshDrilldownOnLayout();
    }

    /**
     * Get the presently-displayed {@link MosaicAdapter}, and store a reference to the representative
     * {@link DocumentItem} within the {@link MosaicAdapter}
     */
    private void captureScrollAnchor() {
        // Picks the mosaic section at the first visible position and the first item of its row
        // there as a scroll anchor. It then refreshes every section so rows are rebuilt for the
        // new width.
        final RecyclerView.Adapter adapter = getCurrentAdapter();
        if (adapter instanceof StickyHeaderAdapter) {
            final StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) adapter;

            // Only one mosaic section keeps this fragment as reload listener, so only the anchor's
            // section scrolls the list through onReload.
            for (SectionAdapter sectionAdapter : stickyHeaderAdapter.getSections()) {
                if (sectionAdapter instanceof MosaicAdapter) {
                    ((MosaicAdapter) sectionAdapter).setReloadListener(null);
                }
            }

            // Both lookups use the first visible position from the scroll listener. Example:
            // position 30 in a section starting at 25 gives offset 5 into that section.
            final int positionInSection = stickyHeaderAdapter.getOffsetInSection(firstVisiblePosition);
            final SectionAdapter sectionAdapter = stickyHeaderAdapter.findSection(firstVisiblePosition);
            if (sectionAdapter instanceof MosaicAdapter) {
                mosaicAdapter = (MosaicAdapter) sectionAdapter;
                mosaicAdapter.setReloadListener(this);
            } else {
                mosaicAdapter = null;
                selectedItem = null;
            }

            if (mosaicAdapter != null) {
                selectedItem = mosaicAdapter.getFirstItemFromRow(positionInSection);
            }

            // Each section is refreshed, not just the visible ones, so sections off screen also
            // relayout for the new size.
            for (SectionAdapter section : stickyHeaderAdapter.getSections()) {
                refreshAdapter(section);
            }
        }

        // Without an anchor, only the visible sections are refreshed. This also covers adapters
        // that are not sticky, where the fields may keep an earlier anchor.
        if (mosaicAdapter == null || selectedItem == null) {
            refreshVisibleSections();
        }
    }

    @Override
    public void onReload() {
        // Invoked by the MosaicAdapter registered in captureScrollAnchor after it reloads, so the
        // list returns to the anchor row.
        scrollToAnchor();
    }

    private void scrollToAnchor() {
        if (mosaicAdapter != null && selectedItem != null) {
            // The anchor's row index in its section is turned into a list-wide start position. The
            // scroll happens only under a StickyHeaderAdapter.
            int itemIndexInSection = mosaicAdapter.getRowIndex(selectedItem);

            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                itemIndexInSection = ((StickyHeaderAdapter) getCurrentAdapter()).getStartPosition(mosaicAdapter, itemIndexInSection);
            }

            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                getLayoutManager().scrollToPosition(itemIndexInSection);
            }
        }
    }


    /**
     * Called by refreshVisibleSections when the sticky adapter has no sections but still reports a
     * last section. Subclasses fill in the loading.
     */
    protected void loadPreviousSection(StickyHeaderAdapter stickyHeaderAdapter) {
        // Override
    }

    private void refreshDrilldownOnLayout() {
        // need to wait for layout to be drawn to refresh drilldown
        pinnedHeaderLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (drilldownController != null) {
                            drilldownController.refreshLayout();
                        }

                        // only do it once
                        pinnedHeaderLayout
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                    }
                });
    }

    protected void applyTopPadding() {
        if (getRootView() != null) {
            // The offset starts at the toolbar size. Standalone activities add the status bar
            // height, because their content starts at the top of the screen.
            int offsetBasedOnPlatform = DisplayHelper.getInstance().getUpSize(getActivity());

            if (getActivity() instanceof AbstractSkydroidStandaloneActivity) {
                offsetBasedOnPlatform += DisplayHelper.getInstance().getStatusBarHeight(getActivity());
            }

            // we want content to start below toolbar
            getRootView().setPadding(0, offsetBasedOnPlatform, 0, 0);
        }
    }

    private void applyNavigationPadding() {
        final UpBottomBar bar = getBottomBar();

        final DisplayHelper.SoftwareNavLocation location =
                DisplayHelper.getInstance().getSoftwareNavLocation(getContext());

        // The navigation bar height counts only when the bar is at the bottom. Any bottom bar
        // replaces this value with its own height for that location.
        int bottomOffset =
                location == DisplayHelper.SoftwareNavLocation.BOTTOM ?
                        DisplayHelper.getInstance().getNavigationBarHeight(getActivity()) : 0;

        if (bar != null) {
            bottomOffset = bar.getHeightForLocation(location);
        }

        // A side navigation bar pads the header layout on that side. Every case pads the list and
        // the fast scroller at the bottom by bottomOffset.
        switch (location) {
            case BOTTOM:
                pinnedHeaderLayout.setPadding(0, 0, 0, 0);
                recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, bottomOffset);
                recyclerView.setClipToPadding(false);
                pinnedHeaderLayout.getPowerUpScroller().setPadding(0, 0, 0, bottomOffset);
                break;
            case LEFT:
                int leftOffset = DisplayHelper.getInstance().getNavigationBarWidth(getActivity());
                pinnedHeaderLayout.setPadding(leftOffset, 0, 0, 0);
                recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, bottomOffset);
                recyclerView.setClipToPadding(false);
                pinnedHeaderLayout.getPowerUpScroller().setPadding(0, 0, 0, bottomOffset);
                break;
            case RIGHT:
                int rightOffset = DisplayHelper.getInstance().getNavigationBarWidth(getActivity());
                pinnedHeaderLayout.setPadding(0, 0, rightOffset, 0);
                recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, bottomOffset);
                pinnedHeaderLayout.getPowerUpScroller().setPadding(0, 0, 0, bottomOffset);
                break;
            case NONE:
                pinnedHeaderLayout.setPadding(0, 0, 0, 0);
                recyclerView.setPadding(0, recyclerView.getPaddingTop(), 0, bottomOffset);
                recyclerView.setClipToPadding(false);
                pinnedHeaderLayout.getPowerUpScroller().setPadding(0, 0, 0, bottomOffset);
                break;
        }

        // The empty placeholder gets the same bottom offset so its content is not hidden.
        getPlaceholderView().setPadding(0, 0, 0, bottomOffset);

        // and move the pager off the edge as well
        applyPagerPadding();
    }

    /**
     * The {@link SingleFilePagerView} extends over the navigation bar.  If
     * the nav bar is on the left or the right, we put padding on the
     * pager so it doesn't cover the nav bar.
     */
    private void applyPagerPadding() {
        // Skipped until setUpFilePager has created the pager. attachFilePager applies it again
        // later.
        if (filePagerView != null) {
            switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
                case BOTTOM:
                case NONE:
                    filePagerView.setPadding(0, 0, 0, 0);
                    break;
                case LEFT:
                    filePagerView.setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getActivity()), 0, 0, 0);
                    break;
                case RIGHT:
                    filePagerView.setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getActivity()), 0);
                    break;
            }
        }
    }

    /**
     * Switches the bottom bar to the flow tab when one exists.
     */
    protected boolean selectDefaultTab() {
        BottomBar bar = getBottomBar();
        if (bar != null) {
            // reset current tab to default when back pressed
            bar.selectTabWithId(R.id.tab_flow);
        }

        // Returns true even without a bar, so the back press is consumed.
        return true;
    }

    public boolean subscribeToDataArray() {
        ThreadChecker.assertOnMainThread();
        // Subscribes only while children are still loading. The return value tells callers whether
        // a load is in flight, and onResume() shows or hides the progress view from it.
        if ((dataArray != null) && !dataArray.hasLoadedChildren()) {
            dataArray.subscribe(this.dataChangedListener);
            return true;
        }
        return false;
    }

    protected void onItemsAdded(List added) {
        // override in subclasses
    }

    protected void onDataError(Exception ex) {
        // override in subclasses
    }

    protected void onItemsUpdated(List updated) {
        refreshVisibleSections();
    }

    protected void onItemsRemoved(List removed) {
        // Only sticky adapters can have sections left empty by removals. Other adapters are just
        // refreshed below.
        if (adapter instanceof StickyHeaderAdapter) {
            final StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) adapter;
            // The matching sections are copied
            // into a list before removal because Collections2.filter returns a live view over the
            // section list.
            final Predicate<SectionAdapter> emptySectionPredicate = new Predicate<SectionAdapter>() {
                @Override
                public boolean apply(final SectionAdapter sectionAdapter) {
                    // A section is dropped when it has zero items.
                    return sectionAdapter.getItemCount() == 0;
                }
            };

            // get all empty sections
            final Iterable<SectionAdapter> emptySections = Collections2.filter(stickyHeaderAdapter.getSections(), emptySectionPredicate);

            // remove empty sections from sticky header adapter
            for (SectionAdapter emptySection : Lists.newArrayList(emptySections)) {
                stickyHeaderAdapter.removeSection(emptySection);
            }
        }

        refreshVisibleSections();
        // Removal can empty the list, so the placeholder is checked here. It is never hidden on
        // this path.
        if (isDataEmpty()) {
            showEmptyPlaceholder();
        }
    }

    protected boolean isDataEmpty() {
        // When the top level has loaded and has no children, the data is empty right away.
        // getDataArray() must be non-null.
        if (getDataArray().hasLoadedChildren() && getDataArray().childrenCount() == 0) {
            return true;
        }

        int total = 0;
        // When the top level has not loaded, the loop is skipped, total stays 0, and the method
        // returns true.
        if (getDataArray().hasLoadedChildren()) {
            for (final Object child : getDataArray().getChildren()) {
                if (child instanceof DataArray) {
                    DataArray dataArray = (DataArray) child;
                    if (dataArray.hasLoadedChildren()) {
                        total += dataArray.childrenCount();
                    } else {
                        // Any nested array that is still loading makes the answer false, since its
                        // size is not yet known.
                        return false; // child not loaded yet
                    }
                } else {
                    total += 1;
                }
            }
        }

        // Nested arrays add their child counts and plain items count 1 each. Example: two loaded
        // sub-arrays with 0 and 3 children give total 3, so the data is not empty.
        return total == 0;
    }

    protected void refreshVisibleSections() {
        if (adapter != null) {
            if (adapter instanceof StickyHeaderAdapter) {
                final StickyHeaderAdapter stickyHeaderAdapter = (StickyHeaderAdapter) adapter;

                // Only completely visible sections are refreshed. With none visible, the first
                // section is refreshed. With no sections, the subclass may load the previous one.
                final Set<SectionAdapter> visibleSectionAdapters =
                        stickyHeaderAdapter.getSectionsInRange(getLayoutManager().findFirstCompletelyVisibleItemPosition(), getLayoutManager().findLastCompletelyVisibleItemPosition());

                if (!visibleSectionAdapters.isEmpty()) {
                    for (SectionAdapter sectionAdapter : visibleSectionAdapters) {
                        refreshAdapter(sectionAdapter);
                    }
                } else if (stickyHeaderAdapter.getSections().size() > 0) {
                    refreshAdapter(stickyHeaderAdapter.getSections().get(0));
                } else if (stickyHeaderAdapter.getLastSection() != null) {
                    loadPreviousSection(stickyHeaderAdapter);
                }
            } else {
                refreshAdapter(adapter);
            }
        }

        // The first refresh after MainActivity starts logs the time since start. The flag is then
        // cleared so the event is sent once.
        if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).isFirstLoadPending()) {
            final long startTime = ((MainActivity) getActivity()).getStartTime();
            final long elapsedRealTime = SystemClock.elapsedRealtime();
            final long totalTime = elapsedRealTime - startTime;

            final boolean firstTimeUse = SkydroidSettings.getInstance().isFirstTimeUse();

            FirstItemLoadedAnalyticsEvent.logFirstItemLoaded(getCategoryGroup(), totalTime, firstTimeUse);
            ((MainActivity) getActivity()).setFirstLoadPending(false);
        }
    }

    protected void refreshList() {
        // Notifies whatever adapter the RecyclerView holds, including any wrapper. Selection
        // states redraw for every row, not just one section.
        RecyclerView.Adapter adapter = getRecyclerView().getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected boolean isSelectionAllowed() {
        // Multi-selection can only start with a network connection.
        return NetworkStateReceiver.isNetworkConnected(getActivity());
    }

    protected SelectionHelper.OnClusteredItemSelectedListener getItemSelectedListener() {
        return clusteredItemListener;
    }

    protected void setUpMultiChoiceManager() {
        FragmentActivity parentActivity = getActivity();
        // Only activities that implement Provider give a manager. Without one, taps and long
        // presses do nothing in clusteredItemListener.
        if (parentActivity instanceof UpMultiChoiceManager.Provider) {
            multiChoiceManager = ((UpMultiChoiceManager.Provider) parentActivity).getMultiChoiceManager();
        }

        if (multiChoiceManager != null) {
            multiChoiceManager.setDelegate(getMultiChoiceDelegate());
            multiChoiceManager.setSelectionStateListener(multiSelectionListener);
            multiChoiceManager.setDeletionListener(deletionTaskListener);
        }
    }

    protected UpMultiChoiceManager.Delegate getMultiChoiceDelegate() {
        return multiChoiceDelegate;
    }

    protected void onMultiSelectionStarted() {
        // The shared SelectionHelper flag is set before the list redraws, so cells draw their
        // checkboxes.
        SelectionHelper.getInstance().setSelectionEnabled(true);

        if (recyclerView != null) {
            recyclerView.setLongClickable(false);
        }

        // Haptic feedback goes through the window's decor view and ignores the view's own setting.
        // getActivity() must be non-null.
        getActivity()
                .getWindow()
                .getDecorView()
                .performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

        refreshList();

        if (getActivity() instanceof MainActivity) {
            getSkydroidActivity().hideNavigation();
        }
    }

    protected void onMultiSelectionEnded() {
        // Disabling before clearing, then resetting the manager, leaves no stale selection for the
        // next session.
        SelectionHelper.getInstance().setSelectionEnabled(false);

        SelectionHelper.getInstance().clear();

        if (multiChoiceManager != null) {
            multiChoiceManager.resetSelectionMode();
        }

        if (recyclerView != null) {
            recyclerView.setLongClickable(true);
        }

        refreshList();

        if (getActivity() instanceof MainActivity) {
            getSkydroidActivity().showNavigation();
        }
    }

    private void releaseMultiChoiceManager() {
        if (multiChoiceManager != null) {
            multiChoiceManager.setDelegate(null);
            multiChoiceManager.setSelectionStateListener(null);
            multiChoiceManager.setDeletionListener(null);

            multiChoiceManager = null;
        }

        // The data array's watcher is unregistered here as well, whether or not a manager was
        // held.
        DataWatchers.unregisterWatcher(dataArray);
    }

    protected void setMustacheView(View mustacheView) {
        // Only the layout's mustache changes. The mustacheView field keeps the view read in
        // onViewCreated.
        pinnedHeaderLayout.setMustacheView(mustacheView);
    }

    private MustacheView mustacheView;

    /**
     * Get the mustache controlled presently.
     *
     * @return mustache controlled
     */
    protected MustacheView getMustacheView() {
        return mustacheView;
    }

    /**
     * Returns what the RecyclerView holds now, which can differ from the adapter field before
     * loadFragment reattaches it.
     */
    protected final RecyclerView.Adapter getCurrentAdapter() {
        return getRecyclerAdapter();
    }

    private RecyclerView.Adapter getRecyclerAdapter() {
        RecyclerView recyclerView = getRecyclerView();
        return recyclerView != null ? recyclerView.getAdapter() : null;
    }

    protected abstract RecyclerView.Adapter createAdapter(Context context,
                                                          D dataArray,
                                                          SelectionHelper.OnClusteredItemSelectedListener listener);

    protected void onListScrollStateChanged(RecyclerView recyclerView, int newState) {
    }

    protected void onListScrolled(RecyclerView recyclerView, int dx, int dy, int firstVisiblePosition,
                                  int lastVisiblePosition, int visibleItemCount, int totalItemCount) {
    }

    protected void setAdapter(RecyclerView.Adapter adapter) {
        // Keeps the field and the view in step, so a later loadFragment sees them as equal and
        // skips reattaching.
        this.adapter = adapter;
        getRecyclerView().setAdapter(adapter);
    }

    protected abstract AbstractAnalyticsEvent.ViewType getAnalyticsViewType();

    protected abstract CategoryGroup getCategoryGroup();

    /**
     * Default mode value given to the multi-choice manager through the delegate. Subclasses
     * override it.
     */
    public int getMultiChoiceMode() {
        return 2113668;
    }

    public int getMultiChoiceFlags() {
        // Clears the 0x4000 bit from the mode and keeps all other bits.
        return getMultiChoiceMode() & ~0x4000;
    }

    protected int getPagerMode() {
        return 1;
    }

    /**
     * Default action flags handed to the pager through getExtraFlags.
     */
    protected int getPagerActions() {
        return 6520964;
    }

    protected ViewCluster getViewCluster() {
        return null;
    }

    protected void fadeInList() {
        // Fades the list from transparent to opaque over 300 ms.
        ObjectAnimator oa = ObjectAnimator.ofFloat(getRecyclerView(), View.ALPHA, 0f, 1f);
        oa.setDuration(300);
        oa.start();
    }

    protected abstract D createDataArray();

    protected final D getDataArray() {
        return dataArray;
    }

    public int getSelectionFlags() {
        return 1;
    }

    public NavigationState getNavigationState() {
        return null;
    }

    protected final void onActionModeStarted() {
    }

    protected final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected final ViewGroup getPinnedHeaderFrame() {
        return pinnedHeaderLayout.getPinnedHeaderFrame();
    }

    protected final PinnedHeaderLayout getPinnedHeaderLayout() {
        return pinnedHeaderLayout;
    }


    protected final SkydroidProgressView getProgressView() {
        return progressView;
    }

    protected final int getSelectedPosition() {
        return selectedPosition;
    }

    protected UpLinearLayoutManager getLayoutManager() {
        return pinnedHeaderLayout.getLayoutManager();
    }

    /**
     * Get the current {@link AddToCollectionSheet}.
     *
     * @return Current {@link AddToCollectionSheet}
     */
    @Nullable
    protected AddToCollectionSheet getAddToCollectionSheet() {
        return addToCollectionSheet;
    }

    /**
     * Set the current {@link AddToCollectionSheet}.
     *
     * @param addToCollectionSheet AddToCollectionSheet to set
     */
    protected void setAddToCollectionSheet(AddToCollectionSheet addToCollectionSheet) {
        this.addToCollectionSheet = addToCollectionSheet;
    }

    /**
     * Get the presently-set {@link AddToCollectionSheet} if one has already been initialized.
     * If one has not, create a new {@link AddToCollectionSheet} and attach it to the layout.
     *
     * @return The current {@link AddToCollectionSheet}, or {@code null} if there is no activity
     */
    public AddToCollectionSheet getOrCreateAddToCollectionSheet() {
        final AbstractSkydroidActivity activity = getSkydroidActivity();
        // Returns the existing sheet of either kind when one is already set. A new one is made
        // only when the slot is empty and an activity exists, so the result is null without an
        // activity.
        if (addToCollectionSheet == null && activity != null) {
            addToCollectionSheet = AddToCollectionSheet.create(
                    activity,
                    activity.getMultiChoiceManager(),
                    getCategoryGroup()
            );
            addToCollectionSheet.setAddToCollectionDelegate(getAddToCollectionDelegate());
            setUpCollectionSheet();
        }
        return addToCollectionSheet;
    }

    public AddToCollectionSheet getOrCreateShareToCollectionSheet() {
        final AbstractSkydroidActivity activity = getSkydroidActivity();
        // Shares the slot with the add sheet. If an add sheet is already set it is returned
        // instead of a share sheet.
        if (addToCollectionSheet == null && activity != null) {
            addToCollectionSheet = ShareToCollectionSheet.createShareSheet(
                    activity,
                    activity.getMultiChoiceManager(),
                    getCategoryGroup()
            );
            addToCollectionSheet.setAddToCollectionDelegate(getAddToCollectionDelegate());
            setUpCollectionSheet();
        }
        return addToCollectionSheet;
    }

    protected AddToCollectionSheet.Delegate getAddToCollectionDelegate() {
        return addToCollectionDelegate;
    }

    public boolean isCollectionSheetShowing() {
        // False when no sheet exists. Otherwise the sheet reports its own state.
        return addToCollectionSheet != null && addToCollectionSheet.isShowing();
    }

    protected void setUpCollectionSheet() {
        // addToCollectionSheet must already be set. The listener hides navigation and locks
        // portrait while the sheet shows, and undoes both when it hides, except that navigation
        // stays hidden while the pager is open.
        addToCollectionSheet.setSheetEventListener(new AddToCollectionSheet.AddToCollectionSheetEventListenerAdapter() {
            @Override
            public void onShowing() {
                if (!DataArrayFragment.this.getFilePagerView().isPagerShown()) {
                    hideActivityNavigation();
                }
                // Portrait stays locked until onHiding calls restoreOrientation, which asks for
                // the user's orientation again.
                lockPortraitOrientation();
            }

            @Override
            public void onShownComplete() {
                AbstractSkydroidActivity activity = DataArrayFragment.this.getSkydroidActivity();
                if(activity != null) {
                    activity.hideNavigation();
                }
            }

            @Override
            public void onHiding(@Nullable ViewId collectionToAdd) {
                if (!DataArrayFragment.this.getFilePagerView().isPagerShown()) {
                    showActivityNavigation();
                }
                restoreOrientation();
            }

            @Override
            public void onHidden() {
                // The sheet is removed from its parent and the slot cleared, so the next
                // getOrCreate builds a new sheet, possibly of the other kind.
                if (addToCollectionSheet != null && addToCollectionSheet.getParent() instanceof ViewGroup) {
                    ((ViewGroup) addToCollectionSheet.getParent()).removeView(addToCollectionSheet);
                    addToCollectionSheet = null;
                }
            }
        });
        // The sheet is added to getRootView()'s parent at full size only when that parent is a ViewGroup.
        if (getRootView().getParent() instanceof ViewGroup) {
            ((ViewGroup) getRootView().getParent()).addView(addToCollectionSheet, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    protected void lockPortraitOrientation() {
        final Activity activity = DataArrayFragment.this.getActivity();
        if (activity != null) {
            // Skipped when detached, so late sheet callbacks do not touch an activity that is
            // gone.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void restoreOrientation() {
        final Activity activity = DataArrayFragment.this.getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Puts the action bar view into offline mode when there is no network connection.
     */
    private void updateOfflineMode() {
        UpActionBarCustomView customView = getActionBarCustomView();
        if (customView != null) {
            customView.setOfflineMode(!NetworkStateReceiver.isNetworkConnected(getActivity()));
        }
    }

    /**
     * Get the {@link UpActionBarCustomView} being displayed, if any.
     */
    public UpActionBarCustomView getActionBarCustomView() {
        UpActionBarCustomView customView = getSupportActionBarCustomView();
        // The support action bar's custom view comes first. The mustache's child is used only when
        // the mustache is on screen.
        if (customView == null && mustacheView != null && mustacheView.isShown()) {
            View child = mustacheView.getView();
            if (child instanceof UpActionBarCustomView) {
                customView = (UpActionBarCustomView) child;
            }
        }


        return customView;
    }

    private UpActionBarCustomView getSupportActionBarCustomView() {
        final AbstractSkydroidBaseActivity activity = getSkydroidActivity();
        // getSkydroidActivity() must be non-null. Otherwise this throws NullPointerException.
        final ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            View view = supportActionBar.getCustomView();
            if (view != null && view instanceof UpActionBarCustomView) {
                return (UpActionBarCustomView) view;
            }
        }
        return null;
    }

    protected boolean isShareEnabled() {
        return false;
    }

    /**
     * Determine whether a header action should be handled.
     *
     * @return {@code true} unless the {@link SingleFilePagerView} is open or an {@link AddToCollectionSheet} is
     * showing.
     */
    protected boolean canPerformHeaderAction() {
        if (filePagerView != null) {
            if (filePagerView.isPagerShown()) {
                return false;
            }
        }

        return !isCollectionSheetShowing();
    }
}
