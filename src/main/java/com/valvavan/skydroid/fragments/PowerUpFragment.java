/*
 * Shows a data array in a RecyclerView in one of three ways: a condensed cluster overview
 * (CondensedClusterAdapter), a flat sectioned list (StickyHeaderAdapter whose sections subclasses
 * build in buildSections), or drilldown search results (StickySearchAdapter). Zooming in fades out
 * a cluster's photos, binds rows into an overlay AnimationFrame, swaps in the flat adapter
 * underneath and slides the overlay blocks away; zooming out binds the overlay again and slides it
 * back before the condensed adapter is shown. clusterKey carries the hash of the cluster being
 * viewed, so a later zoom out can find that cluster's position again. setViewState swaps item
 * decorations and the header touch listener to match the state. A shared data observer refreshes
 * the placeholder, progress view and action bar whenever the adapter's contents change. Flat
 * sections before the selected one are held back and prepended one at a time when the user drags
 * down at the top of the list.
 */
package com.valvavan.skydroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.adapter.NowPlayingAdapter;
import com.valvavan.skydroid.analytics.PowerUpAnalyticsEvent;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.documents.adapter.DocumentsListAdapter;
import com.valvavan.skydroid.drilldown.ui.DrilldownController;
import com.valvavan.skydroid.mosaic.adapter.CondensedClusterAdapter;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.preview.SingleFilePagerView;
import com.valvavan.skydroid.recycler.CardPaddingDecorator;
import com.valvavan.skydroid.recycler.ExpandableRowItemDecoration;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.StickyRecyclerHeadersDecorationCustom;
import com.valvavan.skydroid.recycler.StickyRecyclerHeadersTouchListenerCustom;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.search.StickySearchAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.IExpandableAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.PlaceholderAdapter;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.view.AnimationFrame;
import com.valvavan.skydroid.ui.view.EmptyPlaceholderView;
import com.valvavan.skydroid.ui.view.FloatingUpActionBarCustomView;
import com.valvavan.skydroid.ui.view.PinnedHeaderLayout;
import com.valvavan.skydroid.ui.view.PowerUpScroller;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;

import valvavan.hapi.queries.MetadataKey;

/**
 * Base class for fragments that show PowerUp mode.
 *
 * @param <T> the type of the child data arrays
 */
public abstract class PowerUpFragment<T extends AbstractDataArray> extends DataArrayFragment<AbstractDataArray<T>> {

    /**
     * Tag for the info logs that the shared data observer writes on each change callback.
     */
    private static final String logTag = "PowerUpFragment";

    /**
     * One ease-in-out interpolator shared by the 350 ms block slides of both zoom animations;
     * being stateless, a single static instance serves every fragment.
     */
    private static final TimeInterpolator interpolator = new EaseInOutInterpolator();

    private boolean isLocked = false;
    /**
     * First visible adapter position, recorded by onListScrolled only while search results are
     * shown; searchHeaderListener compares it with a header's start to decide between collapsing
     * at once and scrolling first.
     */
    private int scrollPosition;
    /**
     * The system's scaled touch slop in pixels, read in onCreate; a downward drag must exceed it
     * before the touch listener prepends a section.
     */
    private float touchSlop;
    /**
     * hashCode of the cluster last flattened or scrolled to; set by createFlatAdapter,
     * onListScrolled and setClusterKey, reset to 0 when drilldown results or the tree load, and
     * passed to findPositionByHash when a condensed adapter is built.
     */
    private long clusterKey;

    /**
     * Top pixel of the first fully visible condensed row captured at zoom in (0 when there is
     * none); animateZoomOut reuses it as the row offset so the overlay lines up with the same
     * place.
     */
    private int clickedItemTop;
    /**
     * Header view and start index of an expanded search card whose collapse waits until the list
     * has scrolled so that index is first visible; an index of -1 means nothing is waiting.
     */
    private View pendingHeaderView = null;
    private int pendingHeaderIndex = -1;
    /**
     * True from a prepend until it settles; both the touch listener and loadPreviousSection check
     * it so a second section is not prepended over the first.
     */
    private boolean headerScrollPending;

    /**
     * Floating bar placed in the list's content frame; getActionBarCustomView returns it, so every
     * action bar call here targets this view.
     */
    private FloatingUpActionBarCustomView floatingActionBar;
    private PowerUpScroller powerUpScroller;
    /**
     * Overlay over the whole root view that carries the top and bottom row blocks during zoom
     * animations; it stays GONE otherwise.
     */
    private AnimationFrame animationFrame;

    /**
     * The four decorations and listener are created lazily and then reused across adapters:
     * setViewState removes each one, points it at the new adapter and adds it again.
     */
    private StickyRecyclerHeadersDecorationCustom headersDecoration;
    private StickyRecyclerHeadersTouchListenerCustom headersTouchListener;
    private ExpandableRowItemDecoration expandableDecoration;
    private CardPaddingDecorator cardPaddingDecoration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here because it needs only a context, not a view.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored as the root view; the returned view is whatever
        // wrapInCoordinatorLayout builds around it.
        setRootView(inflater.inflate(R.layout.view_list_view_with_static_header, container, false));
        return wrapInCoordinatorLayout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pinned header layout supplies both the scroller and the frame that receives the
        // floating action bar.
        PinnedHeaderLayout pinnedHeaderView =
                (PinnedHeaderLayout) getRootView().findViewById(R.id.genericListView);
        powerUpScroller = pinnedHeaderView.getPowerUpScroller();

        // The overlay is added last, so it stacks above the list, and stays hidden until a zoom
        // animation needs it.
        animationFrame = new AnimationFrame(getContext(), getCategoryGroup());
        ((ViewGroup) getRootView()).addView(animationFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        animationFrame.setVisibility(View.GONE);

        // Hidden until showActionBar makes it visible; tapping its icon hides the drilldown
        // controller when one exists.
        floatingActionBar = new FloatingUpActionBarCustomView(getContext(), getSkydroidActivity().getMultiChoiceManager(), getCategoryGroup());
        floatingActionBar.setVisibility(View.GONE);
        floatingActionBar.setOnIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDrilldownController() != null) getDrilldownController().hide();
            }
        });
        pinnedHeaderView.getListContentFrame().addView(floatingActionBar);
    }

    @Override
    protected void showEmptyPlaceholder() {
        super.showEmptyPlaceholder();
        // The scroller only applies outside search results; in search showSearchResults has
        // already hidden it.
        if (isScrollerEnabled()) powerUpScroller.setVisibility(View.GONE);
        if (isShowingSearchResults()) {
            // This means searching with no items
            setAdapter(null);
        }
    }

    @Override
    protected EmptyPlaceholderView getPlaceholderView() {
        // Only the search case is changed: the floating bar is hidden and the simple search empty
        // text replaces the default placeholder content.
        EmptyPlaceholderView emptyView = super.getPlaceholderView();

        // If actively searching, display the search empty message
        if (isShowingSearchResults()) {
            getActionBarCustomView().setVisibility(View.GONE);

            emptyView.setShowSimpleEmptyView(R.string.search_empty_text);
        }

        return emptyView;
    }

    /**
     * Zooms out to the condensed view when the flat view is shown outside of search
     */
    @Override
    public void scrollToTop() {
        // Outside those conditions, for example in the condensed view or while search results are
        // shown, the base class scrolls to the top.
        if (isStickyAdapterShown() && !isShowingSearchResults()) {
            zoomOut();
        } else {
            super.scrollToTop();
        }
    }

    @Override
    public void loadFragment() {
        // After the base class loads, the scroller is bound only for a condensed adapter outside
        // search, and a pull-down touch handler is installed on the list.
        super.loadFragment();

        // Initialize the scroller when a condensed adapter is active outside of search
        if (isScrollerEnabled() && getCurrentAdapter() instanceof CondensedClusterAdapter) {
            // Binding both the RecyclerView and the adapter lets the scroller mirror cluster
            // positions; with empty data it stays hidden.
            powerUpScroller.setRecyclerView(getRecyclerView());
            powerUpScroller.setAdapter(getCurrentAdapter());
            if (isDataEmpty()) {
                powerUpScroller.setVisibility(View.GONE);
            } else {
                powerUpScroller.setVisibility(View.VISIBLE);
            }
        } else {
            powerUpScroller.setVisibility(View.GONE);
        }

        // The handler watches drags on the flat list so that pulling down while already at the top
        // brings in the previous held-back section.
        getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
            // Y of the first ACTION_MOVE of the current drag; 0 means no start has been recorded,
            // and ACTION_UP or ACTION_CANCEL sets it back to 0.
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only sticky header adapters (flat or search) react; in the condensed view every
                // event passes through untouched.
                if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_MOVE:
                            // first move
                            if (downY == 0) {
                                // The gesture's ACTION_DOWN is not used; the first move after a
                                // reset only records the start and does nothing else.
                                downY = event.getY();
                                break;
                            }

                            // Only downward drags beyond the slop count: with a slop of 16 and
                            // downY 100, a move to y 120 passes (20 > 16), while any upward move
                            // gives a negative difference and never passes.
                            if (event.getY() - downY > touchSlop) {
                                boolean isFullyScrolledUp = false;
                                // If the layout manager reports 0 from getItemCount(), the list
                                // counts as fully scrolled up. Otherwise it counts only when
                                // findFirstCompletelyVisibleItemPosition() is 0 and
                                // that child's top has reached the RecyclerView's top padding.
                                if (getLayoutManager().getItemCount() != 0) {
                                    // The first completely visible position must be 0 and that
                                    // child's top must sit at or below the top padding; a list
                                    // scrolled even one pixel into item 0 is not treated as fully
                                    // up.
                                    if (getLayoutManager().findFirstCompletelyVisibleItemPosition() == 0) {
                                        View firstItem = getLayoutManager().findViewByPosition(getLayoutManager().findFirstCompletelyVisibleItemPosition());
                                        isFullyScrolledUp = firstItem != null && firstItem.getTop() >= getRecyclerView()
                                                .getPaddingTop();
                                    }
                                } else {
                                    isFullyScrolledUp = true;
                                }

                                // Returning true consumes the move so the RecyclerView does not
                                // scroll during this drag; while a prepend is still pending the
                                // event falls through and is handled normally.
                                if (isFullyScrolledUp) {
                                    if (!headerScrollPending) {
                                        StickyHeaderAdapter adapter = (StickyHeaderAdapter) getCurrentAdapter();
                                        loadPreviousSection(adapter);
                                        return true;
                                    }
                                }
                            }
                            break;
                        // Ending the gesture clears downY so the next drag records a fresh start.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            downY = 0;
                            break;
                    }
                }

                // Every other event is left to the RecyclerView.
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Captured before the delay, so the runnable works on the adapter that was current when
        // the configuration changed.
        final RecyclerView.Adapter adapter = getCurrentAdapter();
        if (adapter instanceof CondensedClusterAdapter) {
            // The update runs through postOnAnimationDelayed with a 300 ms delay;
            // findViewByPosition returns null for positions not laid out, so only attached
            // CondensedClusterView rows get new photo widths.
            getRecyclerView().postOnAnimationDelayed(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        View view = getLayoutManager().findViewByPosition(i);
                        if (view instanceof CondensedClusterView) {
                            ((CondensedClusterView) view).updatePhotoContainerWidth(getCategoryGroup());
                        }
                    }

                    if (isScrollerEnabled()) {
                        // The scroller is given the same adapter again so it can refresh for the
                        // new configuration; skipped while search results are shown.
                        getScroller().setAdapter(adapter);
                    }
                }
            }, 300L);
        }
    }

    @Override
    protected DrilldownController.OnDrilldownResultsLoadedListener getDrilldownResultsListener() {
        return drilldownListener;
    }

    /**
     * True only while the drilldown controller exists, is searching and holds non-null results.
     * isSearchActive and isScrollerEnabled are derived from it.
     */
    protected boolean isShowingSearchResults() {
        // This means the drill down is active it displaying results
        if (getDrilldownController() != null
                && getDrilldownController().isSearching()
                && getDrilldownController().getResults() != null) {
            // For example, a controller that is searching but whose results are still null gives
            // false, so the scroller stays enabled.
            return true;
        }
        return false;
    }

    /**
     * Whether or not the condensed view is used. Subclasses override this to enable it.
     */
    protected boolean isCondensedAllowed() {
        return false;
    }

    /**
     * Whether or not the default action bar will be shown. Subclasses override this to enable it.
     */
    protected boolean isActionPanelEnabled() {
        return false;
    }

    /**
     * A call back is notified when the drill down controller has loaded results, retrieving the tree
     * or finds nothing
     */
    private DrilldownController.OnDrilldownResultsLoadedListener drilldownListener =
            new DrilldownController.OnDrilldownResultsLoadedListener() {
                // Loaded results replace whatever list was shown; clusterKey is reset before the
                // context check, so it is cleared even when the fragment has no context and no UI
                // work follows.
                @Override
                public void onResultsLoaded(AbstractDataArray<SearchResultsCluster> results) {
                    // clear out the search logic
                    clusterKey = 0;

                    if (getContext() == null) {
                        return;
                    }

                    hideEmptyPlaceholder();
                    // Clear out the up arrow
                    getActionBarCustomView().setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
                    // showSearchResults reads the results from the controller again rather than
                    // using the results parameter.
                    showSearchResults();

                    // Leaves multi-choice selection mode, so a selection made in the previous list
                    // does not carry into the results.
                    getSkydroidActivity().getMultiChoiceManager().resetSelectionMode();
                }

                @Override
                public void onTreeLoaded() {
                    // clear the clusterKey from search logic
                    clusterKey = 0;

                    hideEmptyPlaceholder();

                    getActionBarCustomView().setIcon(UpActionBarCustomView.ArrowGlyph.SEARCH);

                    getSkydroidActivity().getMultiChoiceManager().resetSelectionMode();

                    // The placeholder is shown first for empty data, but the condensed or flat
                    // adapter is still installed after it.
                    if (isDataEmpty()) {
                        showEmptyPlaceholder();
                    }

                    if (isCondensedAllowed()) {
                        showCondensedView();
                    } else {
                        showFlatAdapter(0);
                    }
                }
            };

    @Override
    protected boolean selectDefaultTab() {
        if (isStickyAdapterShown() && !isShowingSearchResults() && !isDataEmpty()) {
            zoomOut();
            return true;
        }

        if (getDrilldownController() != null && getDrilldownController().isSearching()
                && getFilePagerView() != null && !getFilePagerView().isPagerShown()) {
            getDrilldownController().handleBack();
            return true;
        }

        if (getDrilldownController() != null && getDrilldownController().isPanelOpen()) {
            getDrilldownController().show();
            return true;
        }

        // by default go back to the prior tab.
        return super.selectDefaultTab();
    }

    private void showSearchResults() {
        // The controller's results are returned with an unchecked generic type, so the cast is
        // suppressed here.
        @SuppressWarnings("unchecked") // Generic erasure
        AbstractDataArray<SearchResultsCluster> searchResults = getDrilldownController().getResults();
        PowerUpScroller scroller = getScroller();
        // The scroller never appears over search results.
        scroller.setVisibility(View.GONE);

        // setViewState runs before setAdapter so the search decorations and header listener point
        // at the new adapter when it is attached; empty results go straight to the placeholder.
        if (!searchResults.isEmpty()) {
            StickyHeaderAdapter adapter = buildSearchAdapter(searchResults, searchHeaderListener);

            setViewState(ViewState.SEARCH, adapter);
            // Registering the shared observer makes every change in the results run onDataChanged
            // and so refreshViewState.
            adapter.registerAdapterDataObserver(dataObserver);
            setAdapter(adapter);

            return;
        }

        showEmptyPlaceholder();
    }

    /**
     * Lets subclasses choose which cluster a later zoom out returns to, by storing its hash.
     */
    protected void setClusterKey(final long cluster) {
        this.clusterKey = cluster;
    }

    /**
     * Section type of the expandable card that wraps the given adapter; subclasses may override
     */
    protected int getSearchSectionType(AbstractDataArrayAdapter currentAdapter) {
        return 2;
    }

    /**
     * Each child cluster becomes one adapter from createClusterAdapter wrapped in an expandable
     * card; for example three children give three cards with positions 0, 1 and 2, while a single
     * child is added unwrapped and the loop stops. With no loaded children the list is empty.
     */
    private StickyHeaderAdapter buildSearchAdapter(AbstractDataArray<SearchResultsCluster> cluster,
                                                   PinnedHeaderAdapter.OnFloatingHeaderClickedListener h) {
        ArrayList<SectionAdapter> adapters = Lists.newArrayList();
        int clusterPos = 0;

        if (cluster.hasLoadedChildren()) {
            for (SearchResultsCluster child : cluster.getChildren()) {
                final AbstractDataArrayAdapter clusterAdapter = createClusterAdapter(child, clusterPos);
                if (cluster.childrenCount() == 1) {
                    // skip expandable if there is only one results
                    adapters.add(clusterAdapter);
                    break;
                }

                // The listener passed is null; header clicks reach cards through
                // searchHeaderListener instead.
                ExpandableCardAdapter cardAdapter = ExpandableCardAdapter.wrapWithListener(clusterAdapter, null);
                cardAdapter.setSectionType(getSearchSectionType(clusterAdapter));
                // Counts only wrapped clusters, so the next child is built with the next position.
                clusterPos++;

                adapters.add(cardAdapter);
            }
        }

        // h is the header listener passed by the caller; showSearchResults passes
        // searchHeaderListener.
        return new StickySearchAdapter(getSkydroidActivity().getMultiChoiceManager(), adapters, h);
    }

    /**
     * Helper factory method to allow subclasses to construct the expected adapter to represent
     * the query's search results
     *
     * @param cluster        The child cluster to instantiate the adapter for
     * @param clusterPos     The position of the cluster that is about to be constructed
     */
    protected AbstractDataArrayAdapter createClusterAdapter(SearchResultsCluster cluster, int clusterPos) {
        // Clusters grouped by file name, file name without extension or content title are shown as
        // a document list; every other grouping uses a mosaic.
        MetadataKey groupBy = cluster.getAttribute();
        if (groupBy == MetadataKey.FILENAME
                || groupBy == MetadataKey.FILENAME_NO_EXTENSION
                || groupBy == MetadataKey.CONTENT_TITLE) {

            return new DocumentsListAdapter(getContext(),
                    cluster,
                    getItemSelectedListener(), clusterPos);
        } else {
            return new MosaicAdapter(getContext(),
                    cluster,
                    getItemSelectedListener(), clusterPos);
        }
    }

    /**
     * Lets subclasses override what counts as an active search; the pager and collection delegates
     * ask this rather than isShowingSearchResults.
     */
    protected boolean isSearchActive() {
        return isShowingSearchResults();
    }

    @Override
    protected AddToCollectionSheet.Delegate getAddToCollectionDelegate() {
        return collectionSheetDelegate;
    }

    @Override
    protected SingleFilePagerView.Delegate getPagerDelegate() {
        return searchDelegate;
    }

    /**
     * Callback delegate for traversing to specific object within a search result list. To handle
     * the cases when working from an search result list to traverse the path.
     */
    private SingleFilePagerView.SearchDelegate searchDelegate = new SingleFilePagerView.SearchDelegate() {
        // The forwarding methods fetch super.getPagerDelegate() on every call rather than keeping
        // a copy of it.
        @Override
        public int getFlags() {
            return PowerUpFragment.super.getPagerDelegate().getFlags();
        }

        @Override
        public int getExtraFlags() {
            return PowerUpFragment.super.getPagerDelegate().getExtraFlags();
        }

        @Override
        public ViewCluster getCluster() {
            return PowerUpFragment.super.getPagerDelegate().getCluster();
        }

        @Override
        public AddToCollectionSheet getCollectionSheet() {
            return PowerUpFragment.super.getPagerDelegate().getCollectionSheet();
        }

        @Override
        public AddToCollectionSheet getShareCollectionSheet() {
            return PowerUpFragment.super.getPagerDelegate().getShareCollectionSheet();
        }

        @Override
        public boolean hasActiveSheet() {
            return PowerUpFragment.super.getPagerDelegate().hasActiveSheet();
        }

        @Override
        public CategoryGroup getCategoryGroup() {
            return PowerUpFragment.super.getPagerDelegate().getCategoryGroup();
        }

        @Override
        public boolean isSearching() {
            // Follows isSearchActive, so by default it is true only while results are actually
            // displayed.
            return isSearchActive();
        }

        @Nullable
        @Override
        public SearchResultsCluster getSearchResults() {
            // Gives the result cluster at the selected position when that item is a
            // SearchResultsCluster, otherwise null.
            AbstractDataArray<SearchResultsCluster> searchResults = getDrilldownController().getResults();
            if (searchResults != null && searchResults.getDataItem(getSearchIndex()) instanceof SearchResultsCluster) {
                return searchResults.getDataItem(getSearchIndex());
            }
            return null;
        }

        @Override
        public int getSearchIndex() {
            // The selected position doubles as the index into the controller's results.
            return getSelectedPosition();
        }
    };

    /**
     * Manage the headers behavior
     */
    private PinnedHeaderAdapter.OnFloatingHeaderClickedListener searchHeaderListener =
            new PinnedHeaderAdapter.OnFloatingHeaderClickedListener() {
                // Header clicks in search expand a collapsed card; an expanded card collapses at
                // once when its header is at or below the recorded scroll position, and otherwise
                // the list is scrolled back to it and the collapse is deferred.
                @Override
                public void onHeaderClicked(View v, int position) {
                    // Non-sticky adapters ignore header clicks.
                    final RecyclerView.Adapter adapter = getCurrentAdapter();
                    if (adapter instanceof StickyHeaderAdapter) {
                        StickyHeaderAdapter headerAdapter = (StickyHeaderAdapter) adapter;
                        SectionAdapter section = headerAdapter.findSection(position);

                        // headers of now playing sections do nothing
                        if (section instanceof NowPlayingAdapter) return;

                        if (section instanceof IExpandableAdapter) {
                            IExpandableAdapter cardAdapter = (IExpandableAdapter) section;
                            if (cardAdapter.isExpanded()) {
                                // headerIndex is the adapter position where the section's first
                                // row starts.
                                int headerIndex = headerAdapter.getStartPosition(section, 0);
                                // The header is at or below the first visible row, so the card can
                                // collapse in place.
                                if (scrollPosition <= headerIndex) {
                                    if (cardAdapter.isExpanded()) {
                                        cardAdapter.collapse();

                                        // The header icon shows a down arrow when the card can
                                        // expand again, and is hidden when it cannot.
                                        if (v instanceof UpActionBarCustomView)
                                            ((UpActionBarCustomView) v).setIcon(cardAdapter.canExpand()
                                                    ? UpActionBarCustomView.ArrowGlyph.DOWN_ARROW
                                                    : UpActionBarCustomView.ArrowGlyph.GONE);
                                    }

                                    // xxx: should we close even if the
                                    // header was
                                    // hidden?
                                    return;
                                }

                                // Long jumps are shortened: for example, with a threshold of 20
                                // and a desired distance of 5, header 10 and scroll position 40
                                // give 10 < 20, so the list first jumps to 15 and setPendingHeader
                                // then scrolls to 10.
                                int threshold = getResources().getInteger(R.integer.scrollToTopDistanceThreshold);
                                if (headerIndex < scrollPosition - threshold) {
                                    int desiredDistance = getResources().getInteger(R.integer.scrollToTopDesiredDistance);
                                    getLayoutManager().scrollToPosition(headerIndex + desiredDistance);
                                }

                                // onListScrolled collapses the card once the header index becomes
                                // the first visible item.
                                setPendingHeader(v, headerIndex);

                            } else {
                                // Expanding flips the header icon to an up arrow.
                                cardAdapter.expand();
                                if (v instanceof UpActionBarCustomView)
                                    ((UpActionBarCustomView) v).setIcon(UpActionBarCustomView.ArrowGlyph.UP_ARROW);
                            }
                        }
                    }
                }

                @Override
                public void onHeaderLongClicked(View v, int position) {
                }
            };

    /**
     * Records the header and index, then scrolls; onListScrolled matches the first visible item
     * against the index and clears it back to -1.
     */
    public void setPendingHeader(View pendingHeader, int index) {
        pendingHeaderIndex = index;
        pendingHeaderView = pendingHeader;
        getRecyclerView().scrollToPosition(pendingHeaderIndex);
    }

    /* adapter listener for both condensed and search view */
    private SelectionHelper.OnClusteredItemSelectedListener itemSelectionListener = new SelectionHelper.OnClusteredItemSelectedListener() {

        // Tapping a row in the condensed view zooms into it; in any other adapter it only hides
        // the keyboard.
        @Override
        public void onItemSelectedInArray(View view, final int position, int rowIndex,
                                          DocumentItem documentItem, DataArray array) {
            // Hide the keyboard if it's showing
            KeyboardHelper.hideKeyboard(getMustacheView());

            if (!(getCurrentAdapter() instanceof CondensedClusterAdapter)) return;

            // The listener is attached to every photo fade, so zoomIn may be reached once per
            // visible cluster view; zoomIn returns as soon as the current adapter is no longer
            // condensed. With no CondensedClusterView children, no fade runs and zoomIn is never
            // reached.
            fadeOutClusters(getRecyclerView(), new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    zoomIn(position);
                }
            });
        }

        @Override
        public void onItemSelected(View v, int position, int child, DocumentItem item) {
        }

        @Override
        public void onClusterSelected(int startIndex, List<? extends DocumentItem> items) {
            // do nothing
        }
    };

    /**
     * Exposes the shared condensed and search row listener to subclasses.
     */
    protected SelectionHelper.OnClusteredItemSelectedListener getItemSelectionListener() {
        return itemSelectionListener;
    }

    protected void refreshViewState() {
        // Does nothing when isDetached() is true or the fragment is detached.
        if (isDetached() || this.getContext() == null) return;

        // Only sticky header adapters are refreshed; the condensed view keeps its state.
        if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
            int itemCount = getCurrentAdapter().getItemCount();

            // An empty search adapter shows the placeholder only once every section has loaded;
            // while sections are still loading, the progress branch below handles it.
            if (itemCount == 0 && isShowingSearchResults()
                    && ((StickyHeaderAdapter) getCurrentAdapter()).allSectionsLoaded()) {
                showEmptyPlaceholder();
            } else if (itemCount == 0 && !isDataEmpty()) {
                // Show the progress view
                getProgressView().setVisibility(View.VISIBLE);
                hideEmptyPlaceholder();
            } else {
                UpActionBarCustomView actionPanel = getActionBarCustomView();
                // Both the adapter and the data are empty: the placeholder is shown, and the
                // action bar is shown only when subclasses enable the action panel, otherwise it
                // is hidden.
                if (itemCount == 0 && isDataEmpty()) {
                    showEmptyPlaceholder();
                    if (isActionPanelEnabled()) {
                        showActionBar(actionPanel);
                    } else if (actionPanel.getVisibility() == View.VISIBLE) {
                        actionPanel.setVisibility(View.GONE);
                    }
                } else { // adapter items found
                    // Rows exist: the placeholder and progress are hidden, and a hidden action bar
                    // is shown again regardless of isActionPanelEnabled.
                    hideEmptyPlaceholder();
                    getProgressView().setVisibility(View.GONE);

                    if (actionPanel.getVisibility() == View.GONE) {
                        showActionBar(actionPanel);
                    }
                }
            }
        }
    }

    /**
     * The overlay copies rows from the condensed adapter around the given position; the scroller
     * flag is passed along so the overlay can allow for the scroller.
     */
    private void prepareCondensedLayout(CondensedClusterAdapter adapter, final int position,
                                        int clusterExpanded, int clusterOffset) {
        animationFrame.bindRows(adapter, position, clusterExpanded, clusterOffset,
                isScrollerEnabled());
    }

    /**
     * Vertical stagger applied per row in the top block; the activity and collection groups use
     * the up_and_a_half dimension, every other group the display helper's up size.
     */
    private int getBlockSpacing() {
        switch (getCategoryGroup()) {
            case ACTIVITY:
            case COLLECTION:
                return getResources().getDimensionPixelSize(R.dimen.up_and_a_half);
            default:
                return DisplayHelper.getInstance().getUpSize(getContext());
        }
    }

    /**
     * Reverses zoom in: the overlay is bound with -1 for the expanded cluster and the stored
     * clickedItemTop, the bottom block slides up from a screen height below, and the top block, if
     * it has more than one child, slides down from above.
     */
    private void animateZoomOut(final CondensedClusterAdapter adapter,
                                final int position, AnimatorListenerAdapter listener) {
        prepareCondensedLayout(adapter, position, -1, clickedItemTop);

        List<Animator> animations = new ArrayList<>();
        int spacing = getBlockSpacing();

        if (animationFrame.getTopBlock().getChildCount() > 1) {
            // For example, a spacing of 24 with 4 top children starts the top block 72 pixels
            // above its place.
            int topDiff =
                    spacing * (animationFrame.getTopBlock().getChildCount() - 1);
            ObjectAnimator topAnimator =
                    ObjectAnimator.ofFloat(animationFrame.getTopBlock(),
                            View.TRANSLATION_Y, -topDiff, 0);
            topAnimator.setDuration(350);
            topAnimator.setInterpolator(interpolator);
            animations.add(topAnimator);
        }

        // Starts a full screen height below, so the bottom block enters from off screen.
        ObjectAnimator bottomAnimator =
                ObjectAnimator.ofFloat(animationFrame.getBottomBlock(),
                        View.TRANSLATION_Y, DisplayHelper.getInstance().getScreenSize(getContext()).y, 0);
        bottomAnimator.setDuration(350);
        bottomAnimator.setInterpolator(interpolator);
        animations.add(bottomAnimator);

        // Both slides run together for 350 ms, and the caller's listener fires when the whole set
        // ends.
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.addListener(listener);

        // Showing the overlay and starting the set wait for the next animation frame, after the
        // rows bound above.
        animationFrame.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                animationFrame.setVisibility(View.VISIBLE);
                set.start();
            }
        });
    }

    /**
     * The bottom block slides down by a screen height while the top block, if it has more than one
     * child, slides up off screen; resetting the overlay is left to the listener.
     */
    private void animateZoomIn(AnimatorListenerAdapter listener) {
        List<Animator> animations = new ArrayList<>();
        ObjectAnimator bottomAnimator;
        int spacing = getBlockSpacing();

        bottomAnimator =
                ObjectAnimator.ofFloat(animationFrame.getBottomBlock(),
                        View.TRANSLATION_Y, 0, DisplayHelper.getInstance().getScreenSize(getContext()).y);
        bottomAnimator.setDuration(350);
        bottomAnimator.setInterpolator(interpolator);
        animations.add(bottomAnimator);

        if (animationFrame.getTopBlock().getChildCount() > 1) {
            // Adds the top layout's current translation so the block leaves fully: spacing 24, 3
            // children and a translation of 10 end at -58.
            int translationY =
                    (int) (spacing * (animationFrame.getTopBlock().getChildCount() - 1)
                            + animationFrame.getTopLayout().getTranslationY());
            ObjectAnimator topAnimator =
                    ObjectAnimator.ofFloat(animationFrame.getTopBlock(), View.TRANSLATION_Y, 0,
                            -translationY);
            topAnimator.setDuration(350);
            topAnimator.setInterpolator(interpolator);
            animations.add(topAnimator);
        }

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animations);
        set.addListener(listener);

        // onZoomInStarted runs on that frame just before the set starts.
        animationFrame.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                animationFrame.setVisibility(View.VISIBLE);
                onZoomInStarted();
                set.start();
            }
        });
    }

    /**
     * No-op when there is no drilldown controller; the same holds for markDrilldownLocked below.
     */
    protected void markDrilldownConsuming() {
        if (getDrilldownController() != null) {
            getDrilldownController().setState(DrilldownController.DrilldownState.CONSUMING);
        }
    }

    protected void markDrilldownLocked() {
        if (getDrilldownController() != null) {
            getDrilldownController().setState(DrilldownController.DrilldownState.LOCKED);
        }
    }

    /**
     * Hook run as the zoom in animation starts; subclasses may override it, and by default it puts
     * the drilldown into the consuming state.
     */
    protected void onZoomInStarted() {
        markDrilldownConsuming();
    }

    /**
     * Installs a condensed adapter; setViewState first removes the flat and search decorations. A
     * position above 0 is scrolled to and its photos fade in, while 0 or below shows the list from
     * the top without a fade.
     */
    protected void showCondensed(final CondensedClusterAdapter adapter, final int position) {
        getProgressView().setVisibility(View.GONE);

        setViewState(ViewState.CONDENSED, adapter);
        if (position > 0) {
            setAdapter(adapter);
            getLayoutManager().scrollToPosition(position);
            resetAnimationFrame();

            // No end listener is needed, as nothing follows the fade in.
            fadeInClusters(getRecyclerView(), null);
        } else {
            setAdapter(adapter);
            resetAnimationFrame();
        }

        // Outside search the scroller is bound to the new adapter and shown; the floating action
        // bar is always hidden in the condensed view.
        if (isScrollerEnabled()) {
            powerUpScroller.setRecyclerView(getRecyclerView());
            powerUpScroller.setAdapter(getCurrentAdapter());
            powerUpScroller.setVisibility(View.VISIBLE);
        } else {
            powerUpScroller.setVisibility(View.GONE);
        }

        getActionBarCustomView().setVisibility(View.GONE);
    }

    /**
     * Hides the overlay and clears its bound rows; called once a condensed adapter is shown and at
     * the end of a zoom in.
     */
    private void resetAnimationFrame() {
        animationFrame.setVisibility(View.GONE);
        animationFrame.reset();
    }

    private void fadeInClusters(ViewGroup parent, AnimatorListenerAdapter listener) {
        fadeClusters(parent, true, listener);
    }

    private void fadeOutClusters(ViewGroup parent, AnimatorListenerAdapter listener) {
        fadeClusters(parent, false, listener);
    }

    /**
     * Only direct RecyclerView children that are CondensedClusterView are faded, and only their
     * photo containers; the same listener is attached to each fade.
     */
    private void fadeClusters(ViewGroup parent, boolean fadeIn,
                              AnimatorListenerAdapter listener) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof CondensedClusterView) {
                fadeView(((CondensedClusterView) child).getPhotoContainer(), fadeIn, listener);
            }
        }
    }

    /**
     * Alpha runs from 0 to 1 for a fade in and from 1 to 0 for a fade out, over 175 ms with
     * deceleration.
     */
    private void fadeView(final View view, final boolean fadeIn,
                          AnimatorListenerAdapter listener) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(view, View.ALPHA,
                fadeIn ? 0f : 1f, fadeIn ? 1f : 0f);
        alphaAnimator.setDuration(175);
        alphaAnimator.setInterpolator(new DecelerateInterpolator());

        if (listener != null) {
            alphaAnimator.addListener(listener);
        }
        alphaAnimator.start();
    }

    /**
     * View state is in, basically even or uneven distribution of children inside adapter
     */
    public enum ViewState {
        /**
         * The flat state views a single cluster's sections, with earlier ones held back.
         */
        FLAT,           // This indicates the state viewing all content evenly
        CONDENSED,      // This is the representation of the cluster view
        SEARCH          // This state shows search results
    }

    /**
     * Search results, when shown, replace the data array; the raw hash position goes to
     * showCondensed, where any value not above 0 shows the list from the top.
     */
    private void showCondensedView() {
        DataArray c = getDataArray();
        if (isShowingSearchResults()) {
            c = getDrilldownController().getResults();
        }

        CondensedClusterAdapter adapter =
                new CondensedClusterAdapter(getContext(), c, itemSelectionListener);
        showCondensed(adapter, adapter.findPositionByHash(clusterKey));
    }

    /**
     * Builds a condensed adapter over the data array or the current search results, and clamps a
     * negative hash lookup to 0.
     */
    protected void zoomOut() {
        PowerUpAnalyticsEvent.powerUp(getCategoryGroup(), PowerUpAnalyticsEvent.Mode.ZOOM_OUT);

        DataArray c = getDataArray();
        if (isShowingSearchResults()) {
            c = getDrilldownController().getResults();
        }

        final CondensedClusterAdapter adapter =
                new CondensedClusterAdapter(getContext(), c, itemSelectionListener);
        int position = adapter.findPositionByHash(clusterKey);
        position = position > 0 ? position : 0;

        // Zooming out does nothing when canZoomOut is false, which by default means the
        // data array is empty.
        if (canZoomOut()) {
            // Without a sticky adapter on screen and with no placeholder visible, the condensed
            // view is shown at once with no animation; otherwise the overlay animates out first.
            if (!(getCurrentAdapter() instanceof StickyHeaderAdapter)
                    && getPlaceholderView().getVisibility() != View.VISIBLE) {
                showCondensed(adapter, position);
            } else {
                // The placeholder is hidden first so it does not cover the overlay during the
                // animation.
                hideEmptyPlaceholder();

                final int finalPosition = position;
                animateZoomOut(adapter, position, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fragment may have been detached, or isAdded() may be false, while the
                        // animation ran; the condensed view is then not shown.
                        if (getContext() == null || !isAdded()) {
                            return;
                        }

                        // Showing the condensed adapter is deferred one animation frame after the
                        // slide ends.
                        getRecyclerView().postOnAnimation(new Runnable() {
                            @Override
                            public void run() {
                                showCondensed(adapter, finalPosition);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Whether zooming out may run; by default only when the data array is not empty.
     */
    protected boolean canZoomOut() {
        return !isDataEmpty();
    }

    /**
     * Builds every section from the full child list, marking the selected child with its default
     * limit and recording its hash. For example, with 5 children and selectedPosition 2, sections
     * 0 and 1 are held back in the section list and sections 2 to 4 are shown. A null array or an
     * out-of-range position gives an adapter with no sections and leaves clusterKey unchanged.
     */
    protected StickyHeaderAdapter createFlatAdapter(int selectedPosition) {
        AbstractDataArray<T> collections = getDataArray();

        List<SectionAdapter> sections = Lists.newArrayList();
        List<SectionAdapter> headerList = Lists.newArrayList();
        ArrayList<SectionAdapter> finals = Lists.newArrayList();

        if (collections != null && selectedPosition < collections.childrenCount()) {
            T cluster = collections.getChildren().get(selectedPosition);
            // Only the selected cluster is reset to its default limit; held-back sections keep
            // theirs.
            cluster.setDefaultLimit();

            // Capture the cluster that we are flattening so that when we zoom out the view
            // can navigate to the right thing.
            clusterKey = cluster.hashCode();

            sections = buildSections(collections.getChildren(), selectedPosition);
        }

        // place items into the adapter list respectively (pre items vs selected items)
        for (int i = 0; i < sections.size(); i++) {
            SectionAdapter adapter = sections.get(i);
            // The split is by index in the list returned from buildSections, compared with
            // selectedPosition.
            if (i >= selectedPosition) {
                finals.add(adapter);
            } else {
                headerList.add(adapter);
            }
        }

        StickyHeaderAdapter flatAdapter =
                new StickyHeaderAdapter(getSkydroidActivity().getMultiChoiceManager(), finals, flatHeaderListener);
        flatAdapter.setSectionList(headerList);

        // The nearest held-back section gets an unlimited subscription so it can load fully, which
        // is what loadPreviousSection waits for before prepending it.
        if (!headerList.isEmpty()) {
            SectionAdapter last = headerList.get(headerList.size() - 1);
            if (last instanceof AbstractDataArrayAdapter) {
                AbstractDataArrayAdapter dataAdapter = (AbstractDataArrayAdapter) last;
                dataAdapter.getDataArray().setSubscriptionLimit(Integer.MAX_VALUE);
            }
        }

        // Decorations and the flat header listener are attached before the adapter is returned,
        // and the shared observer is registered so changes refresh the view state.
        setViewState(ViewState.FLAT, flatAdapter);
        flatAdapter.registerAdapterDataObserver(dataObserver);

        return flatAdapter;
    }

    protected void showFlatAdapter(int selectedPosition) {
        showAdapter(createFlatAdapter(selectedPosition));
    }

    /**
     * Subclasses map items to section adapters; createFlatAdapter splits the returned list by
     * index, and onItemsAdded passes the held-back count as selectedPosition.
     */
    protected abstract ArrayList<SectionAdapter> buildSections(List<T> items, int selectedPosition);

    /**
     * Installs a flat adapter, hides a visible or invisible scroller, then hides the action bar
     * for empty data or shows it when the action panel is enabled.
     */
    private void showAdapter(StickyHeaderAdapter flatAdapter) {
        if (flatAdapter != null) {
            setAdapter(flatAdapter);
            if (isScrollerEnabled()
                    && (powerUpScroller.getVisibility() == View.VISIBLE
                    || powerUpScroller.getVisibility() == View.INVISIBLE)) {
                powerUpScroller.setVisibility(View.GONE);
            }

            if (isDataEmpty()) {
                getActionBarCustomView().setVisibility(View.GONE);
            } else if (isActionPanelEnabled()) {
                showActionBar(getActionBarCustomView());
            }
        }
    }

    @Override
    protected void onMultiSelectionStarted() {
        super.onMultiSelectionStarted();
        getActionBarCustomView().setSelectionUI(true);
    }

    @Override
    protected void onMultiSelectionEnded() {
        super.onMultiSelectionEnded();
        getActionBarCustomView().setSelectionUI(false);
    }

    /**
     * Shows the bar and its action panel, applies the selection options and actions when a
     * multi-choice delegate exists, and sets offline mode from the current network state.
     */
    protected void showActionBar(UpActionBarCustomView actionPanel) {
        actionPanel.setVisibility(View.VISIBLE);
        actionPanel.setActionPanelVisibility(true);

        if (getMultiChoiceDelegate() != null) {
            actionPanel.setActionButtonOption(getMultiChoiceDelegate().getSelectionFlags());
            actionPanel.showActionItem(getMultiChoiceDelegate().getFlags());
        }

        if (!NetworkStateReceiver.isNetworkConnected(getContext())) {
            actionPanel.setOfflineMode(true);
        } else {
            actionPanel.setOfflineMode(false);
        }
    }

    /**
     * Does nothing unless the condensed view is showing. Order matters: the overlay is bound and
     * shown over the list before the flat adapter replaces it underneath, so the change is hidden,
     * and the block slides start on the next frame.
     */
    protected void zoomIn(final int clickedPosition) {
        if (!(getCurrentAdapter() instanceof CondensedClusterAdapter)){
            return;
        }

        PowerUpAnalyticsEvent.powerUp(getCategoryGroup(), PowerUpAnalyticsEvent.Mode.ZOOM_IN);

        final CondensedClusterAdapter adapter =
                (CondensedClusterAdapter) getCurrentAdapter();
        // With no completely visible row the position is RecyclerView.NO_POSITION,
        // findViewByPosition returns null, and the stored top falls back to 0.
        int topItemPosition = getLayoutManager().findFirstCompletelyVisibleItemPosition();
        View topItem = getLayoutManager().findViewByPosition(topItemPosition);
        clickedItemTop = topItem != null ? topItem.getTop() : 0;

        prepareCondensedLayout(adapter, clickedPosition, topItemPosition, clickedItemTop);
        animationFrame.setVisibility(View.VISIBLE);

        showFlatAdapter(clickedPosition);

        animationFrame.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                animateZoomIn(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The overlay is cleared once it has slid away, leaving the flat list
                        // visible.
                        resetAnimationFrame();
                    }
                });
            }
        });
    }

    /**
     * Header listener of the flat view: a click zooms out, a long click hides the drill down.
     */
    private PinnedHeaderAdapter.OnFloatingHeaderClickedListener flatHeaderListener =
            new PinnedHeaderAdapter.OnFloatingHeaderClickedListener() {
                // A click on any flat header zooms back out to the condensed view.
                @Override
                public void onHeaderClicked(View v, int position) {
                    zoomOut();
                }

                @Override
                public void onHeaderLongClicked(View v, int position) {
                    // A long click hides the drilldown when a controller exists.
                    if (getDrilldownController() != null) getDrilldownController().hide();
                }
            };

    /**
     * The base class only ever gets an empty placeholder adapter; onItemsAdded treats it as having
     * no adapter yet and installs the condensed or flat view.
     */
    @Override
    protected RecyclerView.Adapter createAdapter(Context context,
                                                 AbstractDataArray collection,
                                                 SelectionHelper.OnClusteredItemSelectedListener listener) {
        return PlaceholderAdapter.createEmptyAdapter(context);
    }

    /**
     * Call back notifier for when more items have been created
     */
    @Override
    protected void onItemsAdded(List addedItems) {
        // Nothing is done once the fragment has no context, and nothing while search results are
        // shown.
        if (this.getContext() == null) return;

        if (isShowingSearchResults()) {
            return;
        }

        RecyclerView.Adapter adapter = getCurrentAdapter();

        if (adapter != null && !(adapter instanceof PlaceholderAdapter)) {
            // New items become sections inserted at the index of the first added item among the
            // data array's children, built with the held-back count as the offset; for example,
            // with 2 sections held back the offset is 2.
            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                final StickyHeaderAdapter currentAdapter =
                        (StickyHeaderAdapter) getCurrentAdapter();
                if (addedItems != null) {
                    final int offset =
                            currentAdapter.getSectionList() != null ? currentAdapter.getSectionList().size() : 0;
                    // The items are cast to the child type T without a check.
                    final List<SectionAdapter> sections =
                            buildSections((List<T>) addedItems, offset);
                    final AbstractDataArray canvas = getDataArray();
                    final int index = canvas.getChildren().indexOf(addedItems.get(0));
                    currentAdapter.addSections(sections, index);
                }
                // Further sections are loaded and the scroller is hidden, since it only serves the
                // condensed view.
                currentAdapter.loadMoreSections();
                powerUpScroller.setVisibility(View.GONE);
            } else if (getCurrentAdapter() instanceof CondensedClusterAdapter) {
                // For example, when 3 items are added at the end of 10 children, the first added
                // item is at index 7, so rows 7 to 9 are reported as inserted.
                if (addedItems != null && !addedItems.isEmpty()) {
                    final AbstractDataArray canvas = getDataArray();
                    final int index = canvas.getChildren().indexOf(addedItems.get(0));
                    getCurrentAdapter().notifyItemRangeInserted(index, addedItems.size());
                }
                // The scroller is rebound outside search so it covers the new clusters.
                if (isScrollerEnabled()) {
                    powerUpScroller.setRecyclerView(getRecyclerView());
                    powerUpScroller.setAdapter(getCurrentAdapter());
                    powerUpScroller.setVisibility(View.VISIBLE);
                } else {
                    powerUpScroller.setVisibility(View.GONE);
                }
            } else {
                // Any other real adapter is refreshed as a whole.
                refreshAdapter(getCurrentAdapter());
            }
        } else if (isCondensedAllowed() && !isStickyAdapterShown()) {
            showCondensedView();
        } else {
            showFlatAdapter(0);
        }
    }

    /**
     * True for both flat and search adapters.
     */
    protected boolean isStickyAdapterShown() {
        return getCurrentAdapter() instanceof StickyHeaderAdapter;
    }

    /**
     * Must run on the main thread. A data-backed last section is prepended only once it holds
     * loaded children and has no more results; until then its limit is raised to Integer.MAX_VALUE
     * and the section is reset so it loads, and a later pull tries again.
     */
    @Override
    protected void loadPreviousSection(StickyHeaderAdapter currentAdapter) {
        ThreadChecker.assertOnMainThread();

        // Grab the last section in order to see if items need to be loaded
        SectionAdapter bottom = currentAdapter.getLastSection();

        if (bottom instanceof AbstractDataArrayAdapter) {
            AbstractDataArrayAdapter dataAdapter = (AbstractDataArrayAdapter) bottom;
            DataArray collection = dataAdapter.getDataArray();

            if (collection != null
                    && collection.hasLoadedChildren()
                    && collection.childrenCount() > 0
                    && !collection.hasMoreResults()
                    && !headerScrollPending) {
                // if the count has been reached, then bring on the next
                // sections
                scrollToSection(currentAdapter, bottom);
            } else if (collection != null) {
                // up the limit so that the request can be made
                dataAdapter.getDataArray().setSubscriptionLimit(Integer.MAX_VALUE);
                bottom.onSectionReset();
            }
        } else if (bottom != null) {
            // Sections without a data array are prepended directly; a null section does nothing.
            scrollToSection(currentAdapter, bottom);
        }
    }

    /* we have reached the top, load more items */
    private void scrollToSection(final StickyHeaderAdapter currentAdapter, final SectionAdapter bottom) {
        // The flag blocks loadPreviousSection and the touch handler from prepending again until
        // this insertion settles.
        headerScrollPending = true;

        // prependSection returns the position of the inserted content, and the list jumps there.
        int categoryPosition = currentAdapter.prependSection(bottom);

        // move focus to newly inserted content
        getLayoutManager().scrollToPosition(categoryPosition);

        /* post delayed to account for the view to update */
        if (categoryPosition > 0 && currentAdapter.getItemCount() > 0) {
            getRecyclerView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    currentAdapter.removeFromSectionList(bottom);
                    headerScrollPending = false;
                    bottom.notifyDataSetChanged();
                }
            }, 500);
        } else {
            headerScrollPending = false;
        }
    }

    /* called when the data of the current adapter changes */
    private void onDataChanged() {
        // The sticky header cache is cleared first so headers are redrawn for the changed
        // sections, then the placeholder, progress and action bar are recalculated.
        if (headersDecoration != null) headersDecoration.clearHeaderCache();

        refreshViewState();
    }

    /**
     * Three jobs per scroll: record the first visible section's hash for a later zoom out, move
     * the scroller's selection, and in search finish any deferred header collapse.
     */
    @Override
    protected void onListScrolled(RecyclerView recyclerView, int offsetX, int offsetY,
                                  int firstVisibleItem, int firstCompletelyVisibleItem, int visibleItemCount, int itemCount) {
        RecyclerView.Adapter currentAdapter = getCurrentAdapter();
        if (currentAdapter instanceof StickyHeaderAdapter) {
            StickyHeaderAdapter adapter = (StickyHeaderAdapter) currentAdapter;
            SectionAdapter section = adapter.findSection(firstVisibleItem);
            // update cluster position
            if (section instanceof AbstractDataArrayAdapter) {
                AbstractDataArrayAdapter adapterValue = (AbstractDataArrayAdapter) section;
                // Its data array's hash is recorded, so zooming out lands on the cluster at the
                // top of the list.
                clusterKey = adapterValue.getDataArray().hashCode();
            }
        }

        // update scroller view
        if (isScrollerEnabled() && powerUpScroller.getVisibility() == View.VISIBLE) {
            powerUpScroller.updateSelection(firstVisibleItem, visibleItemCount);
        }

        if (isShowingSearchResults()) {
            scrollPosition = firstVisibleItem;
            // Returns without clearing the pending index until the first visible item equals it;
            // for example, after a click on the header at 10 from position 40, the scroll that
            // reaches 10 triggers the collapse.
            if (firstVisibleItem == -1 || firstVisibleItem != pendingHeaderIndex) return;

            currentAdapter = getCurrentAdapter();
            if (currentAdapter instanceof StickyHeaderAdapter) {
                StickyHeaderAdapter adapter = (StickyHeaderAdapter) currentAdapter;
                SectionAdapter section = adapter.findSection(pendingHeaderIndex);

                if (section instanceof IExpandableAdapter) {
                    final IExpandableAdapter expandable = (IExpandableAdapter) section;
                    if (expandable.isExpanded()) {
                        // The collapse waits 100 ms after the matching scroll; the header view is
                        // cleared only when it is an UpActionBarCustomView.
                        getRecyclerView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                expandable.collapse();
                                if (pendingHeaderView instanceof UpActionBarCustomView) {
                                    if (expandable.canExpand()) {
                                        ((UpActionBarCustomView) pendingHeaderView).setIcon(
                                                UpActionBarCustomView.ArrowGlyph.DOWN_ARROW);
                                    } else {
                                        ((UpActionBarCustomView) pendingHeaderView).setIcon(
                                                UpActionBarCustomView.ArrowGlyph.GONE);
                                    }
                                    pendingHeaderView = null;
                                }
                            }
                        }, 100);
                    }
                }
            }
            // Cleared after the first match, so the collapse is scheduled at most once per header
            // click.
            pendingHeaderIndex = -1;
        }
    }

    /**
     * Exposes the shared observer so other adapters can report changes into the same refresh path.
     */
    public RecyclerView.AdapterDataObserver getDataObserver() {
        return dataObserver;
    }

    /**
     * Every change callback, whatever its range, leads to onDataChanged.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            UpLog.info(logTag, "onChanged");
            onDataChanged();
        }

        @Override
        public void onItemRangeChanged(int offsetStart, int itemCount) {
            UpLog.info(logTag, "onItemRangeChanged : " + offsetStart);
            onDataChanged();
        }

        @Override
        public void onItemRangeInserted(int offsetStart, int itemCount) {
            UpLog.info(logTag, "items inserted " + offsetStart);
            onDataChanged();
        }

        @Override
        public void onItemRangeRemoved(int offsetStart, int itemCount) {
            UpLog.info(logTag, "items removed " + offsetStart);
            onDataChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onDataChanged();
        }

    };

    /**
     * Toggle the view state between flat/condensed layout
     */
    protected void setViewState(ViewState viewState, RecyclerView.Adapter adapter) {
        // FLAT uses the flat header listener, SEARCH the search listener, and CONDENSED none.
        RecyclerView recyclerView = getRecyclerView();

        final PinnedHeaderAdapter.OnFloatingHeaderClickedListener listener;
        switch (viewState) {
            case FLAT:
                listener = flatHeaderListener;
                break;
            case SEARCH:
                listener = searchHeaderListener;
                break;
            default:
                listener = null;
                break;
        }

        // SEARCH adds or re-points the expandable decoration and then falls through to FLAT, so
        // search also gets the padding and header decorations.
        switch (viewState) {
            case SEARCH:
                if (adapter instanceof StickyHeaderAdapter) {
                    StickyHeaderAdapter headerAdapter = (StickyHeaderAdapter) adapter;
                    if (expandableDecoration == null) {
                        expandableDecoration = new ExpandableRowItemDecoration(headerAdapter);
                    } else {
                        recyclerView.removeItemDecoration(expandableDecoration);
                        expandableDecoration.setHeaderAdapter(headerAdapter);
                    }
                    recyclerView.addItemDecoration(expandableDecoration);
                }
                // search also gets the flat decorations
            case FLAT:
                if (adapter instanceof StickyHeaderAdapter) {
                    StickyHeaderAdapter headerAdapter = (StickyHeaderAdapter) adapter;

                    // Entering FLAT drops the expandable decoration entirely.
                    if (viewState == ViewState.FLAT && expandableDecoration != null) {
                        recyclerView.removeItemDecoration(expandableDecoration);
                        expandableDecoration = null;
                    }

                    // Each reused decoration is removed before it is re-added, so it is never
                    // attached twice.
                    if (cardPaddingDecoration == null) {
                        cardPaddingDecoration = new CardPaddingDecorator(getContext(), headerAdapter);
                    } else {
                        recyclerView.removeItemDecoration(cardPaddingDecoration);
                        cardPaddingDecoration.setHeaderAdapter(headerAdapter);
                    }

                    if (headersDecoration == null) {
                        headersDecoration = new StickyRecyclerHeadersDecorationCustom(headerAdapter);
                    } else {
                        recyclerView.removeItemDecoration(headersDecoration);
                        headersDecoration.setAdapter(headerAdapter);
                    }

                    // The touch listener is rebuilt each time because it is constructed around the
                    // header decoration; the old one is detached first.
                    if (headersTouchListener != null) {
                        recyclerView.removeOnItemTouchListener(headersTouchListener);
                    }

                    headersTouchListener =
                            new StickyRecyclerHeadersTouchListenerCustom(recyclerView, headersDecoration);

                    headersTouchListener.setOnHeaderClickListener(
                            new StickyRecyclerHeadersTouchListenerCustom.OnHeaderClickListener() {
                                @Override
                                public void onHeaderClick(View header, int position, long headerId) {
                                    if (listener != null) {
                                        listener.onHeaderClicked(header, position);
                                    }
                                }
                            });

                    // IMPORTANT, this order
                    recyclerView.addItemDecoration(cardPaddingDecoration);
                    // RecyclerView runs decorations in the order they were added, so the header
                    // decoration runs after the card padding decoration.
                    recyclerView.addItemDecoration(headersDecoration);
                    recyclerView.addOnItemTouchListener(headersTouchListener);
                } else {
                    // FLAT and SEARCH require a sticky header adapter; anything else throws.
                    throw new IllegalArgumentException("Adapter must be an instanceof StickyHeaderAdapter");
                }
                break;
            // CONDENSED removes all three decorations; padding and header decorations are kept for
            // reuse, while the expandable one is dropped.
            case CONDENSED:
                if (expandableDecoration != null) {
                    getRecyclerView().removeItemDecoration(expandableDecoration);
                    expandableDecoration = null;
                }

                if (cardPaddingDecoration != null) {
                    getRecyclerView().removeItemDecoration(cardPaddingDecoration);
                }

                if (headersDecoration != null) {
                    getRecyclerView().removeItemDecoration(headersDecoration);
                }
                break;
        }
    }

    protected PowerUpScroller getScroller() {
        return powerUpScroller;
    }

    /**
     * The scroller is enabled only while search results are not shown.
     */
    protected boolean isScrollerEnabled() {
        return !isShowingSearchResults();
    }

    @Override
    public UpActionBarCustomView getActionBarCustomView() {
        return floatingActionBar;
    }

    /**
     * Defaults the target cluster to the current view cluster, and asks to include the source only
     * while search is active.
     */
    private AddToCollectionSheet.Delegate collectionSheetDelegate = new AddToCollectionSheet.Delegate() {
        @Override
        public ViewCluster getDefaultCluster() {
            return getViewCluster();
        }

        @Override
        public boolean shouldIncludeSource() {
            return isSearchActive();
        }
    };

}
