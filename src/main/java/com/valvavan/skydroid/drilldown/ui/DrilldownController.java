/*
 * Drives a slide-out search and drilldown panel that sits behind a pinned header: it builds one
 * DrilldownFrame, inserts it into the header's parent CustomTouchFrameLayout, and hands sliding to
 * a DrilldownTouchListener. User actions in the frame (token picked or removed, text typed, clear
 * pressed) arrive through frameListener, update the shared navigationState and query, and funnel
 * into refreshResults. refreshResults chooses between running a search and returning to the
 * unfiltered view, asks DrilldownQueryManager for a new tree and results, and sets the panel
 * state. The manager's callbacks then rebuild the frame, store results and publish SearchEvent
 * statuses. updateNavigation must run before reset, handleBack or any frame callback, since they
 * all dereference navigationState.
 */
package com.valvavan.skydroid.drilldown.ui;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Optional;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.SearchAnalyticsEvent;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.drilldown.DrilldownQueryManager;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.events.SearchEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.ui.view.CustomTouchFrameLayout;
import com.valvavan.skydroid.ui.view.PinnedHeaderLayout;
import com.valvavan.skydroid.util.DisplayHelper;

public class DrilldownController {

    /**
     * Share of the screen height used as the panel height in FULL_DRILLDOWN mode; see
     * computeHeight.
     */
    private static final float HEIGHT_FRACTION = 0.3f;

    /** State used to determine available interactions. */
    public enum DrilldownState {

        /** A search for the current query or selected nodes is active. */
        SEARCHING,

        /** The search field can be consumed anytime but does not currently have a non-empty value. */
        CONSUMING,

        /** The search field is not available. The panel is programmatically locked closed */
        LOCKED
    };

    /** Controls how much of the drilldown panel is shown when appropriate. */
    public enum SearchType {

        /** Only the text search field is shown when the panel is opened. */
        TEXT_SEARCH_ONLY,

        /** The text search field and full drilldown are shown when the panel is opened. */
        FULL_DRILLDOWN,

        /** Search is not available. */
        NONE
    }

    /**
     * When set, receives search requests in place of the built-in DrilldownQueryManager search;
     * refreshResults calls it only when a node is drilled into or the query has text, and query
     * may be null.
     */
    public interface CustomDrilldownListener {

        void onSearchRequested(NavigationState navigationState, String query);

    }

    /**
     * Notified when search results have loaded or the search has been cleared.
     */
    public interface OnDrilldownResultsLoadedListener {
        /**
         * Called by refreshResults when the panel returns to its unfiltered state, not by the
         * query manager's tree-loaded callback.
         */
        void onTreeLoaded();

        /**
         * Receives each result set forwarded from the query manager, after it has been stored for
         * getResults.
         */
        void onResultsLoaded(AbstractDataArray<SearchResultsCluster> results);
    }

    private final Context context;

    private final DrilldownQueryManager queryManager;

    /**
     * Single frame instance for the controller's life; attach moves it between layouts instead of
     * creating a new one.
     */
    private DrilldownFrame frame;

    /**
     * Created on the first attach and reused afterwards, so its slide limits carry over a
     * re-attach; every state method assumes it is non-null.
     */
    private DrilldownTouchListener touchListener;

    private CustomTouchFrameLayout frameLayout;

    /**
     * Holds the first state given to updateNavigation; later calls do not replace it, while reset
     * and the drill callbacks change it in place.
     */
    private NavigationState navigationState;
    /**
     * Current text query, kept null rather than empty so the null check in handleBack means no
     * text.
     */
    private String query;

    /**
     * True while the last refreshResults call started a search; CONSUMING reads it to decide
     * whether the panel rests at fixedHeight or at 0.
     */
    private boolean searching;
    /**
     * Stays null until the first setState, so the initial attach has nothing to re-apply.
     */
    private DrilldownState state = null;
    private SearchType searchType;

    /**
     * Header height from DisplayHelper; the panel's minimum translation while searching and its
     * full height outside FULL_DRILLDOWN.
     */
    private final int fixedHeight;
    private PinnedHeaderLayout headerLayout;
    private final OnDrilldownResultsLoadedListener resultsCallback;
    /**
     * Latest results from the query manager or setResults; reset sets it back to null.
     */
    private AbstractDataArray<SearchResultsCluster> results;

    private CustomDrilldownListener customListener;

    /**
     * Bridges frame events back into the controller: each one updates navigationState or query and
     * ends in refreshResults, directly or through reset.
     */
    private DrilldownFrame.OnDrilldownStateChangedListener frameListener = new DrilldownFrame.OnDrilldownStateChangedListener() {
        @Override
        public void onNodeSelected(Node node) {
            navigationState.drillDown(node);
            refreshResults();
        }

        @Override
        public void onNodeRemoved(Node node) {
            navigationState.drillUp(node);
            refreshResults();
        }

        @Override
        public void onQueryChanged(String query) {
            // An empty field is stored as null so refreshResults and handleBack treat cleared text
            // like no text.
            DrilldownController.this.query = TextUtils.isEmpty(query) ? null : query;
            refreshResults();
        }

        @Override
        public void onSearchCleared() {
            // Records the clear with a source derived from the current category group, then resets
            // navigation and query.
            SearchAnalyticsEvent.clearSearch(AbstractAnalyticsEvent.Source.fromCategoryGroup(navigationState.getCategoryGroup()));
            reset();
        }
    };


    /**
     * Rebuilds the drilldown panel once the search tree has loaded.
     */
    private DrilldownQueryManager.OnTreeLoadedListener treeLoadedListener = new DrilldownQueryManager.OnTreeLoadedListener() {
        @Override
        public void onTreeLoaded() {
            // Rebuilds the frame's token rows from the navigation state the tree was just loaded
            // for.
            frame.setNavigationState(navigationState);
            boolean hasResults = false;
            // if there are no search terms available to us, we pop the drilldown panel open automagically
            for (Node node : navigationState.getCurrentNodes()) {
                hasResults = node.getChildren() != null && !node.getChildren().isEmpty();
                if (hasResults) {
                    break;
                }
            }
            // Opens the panel automatically only in FULL_DRILLDOWN, the mode that shows the token
            // grid.
            if (!hasResults && searchType == SearchType.FULL_DRILLDOWN) {
                touchListener.slideUp();
            }
            // Ends the STARTED status that refreshResults published before loadTree;
            // DrilldownFrame hides its loader for any status other than STARTED.
            SkydroidEventBus.getInstance().publishAsync(new SearchEvent(SearchEvent.SearchStatus.FINISHED_SUCCESSFULLY));
        }

        @Override
        public void onTreeError(Exception exception) {
            SkydroidEventBus.getInstance().publishAsync(new SearchEvent(SearchEvent.SearchStatus.FINISHED_FAILED));
        }
    };


    private DrilldownQueryManager.OnResultsLoadedListener resultsLoadedListener = new DrilldownQueryManager.OnResultsLoadedListener() {
        @Override
        public void onResultsLoaded(AbstractDataArray<SearchResultsCluster> results) {
            // Stored before forwarding so getResults already returns the new set inside the
            // callback.
            DrilldownController.this.results = results;
            if (resultsCallback != null) {
                resultsCallback.onResultsLoaded(results);
            }
            SkydroidEventBus.getInstance().publishAsync(new SearchEvent(SearchEvent.SearchStatus.FINISHED_SUCCESSFULLY));
        }

        @Override
        public void onResultsError(Exception exception) {
            SkydroidEventBus.getInstance().publishAsync(new SearchEvent(SearchEvent.SearchStatus.FINISHED_FAILED));
        }
    };

    /**
     * headerLayout must already sit inside a CustomTouchFrameLayout, because attach casts its
     * parent; the frame is created invisible and wired to frameListener before attach adds it to
     * that layout.
     */
    public DrilldownController(PinnedHeaderLayout headerLayout, SearchType searchType, OnDrilldownResultsLoadedListener resultsCallback) {
        this.context = headerLayout.getContext();
        this.resultsCallback = resultsCallback;
        // Set before attach, whose computeHeight falls back to it.
        this.fixedHeight = DisplayHelper.getInstance().getUpSize(context);

        queryManager = new DrilldownQueryManager(treeLoadedListener, resultsLoadedListener);

        frame = new DrilldownFrame(context);
        frame.setVisibility(View.INVISIBLE);
        frame.setOnDrilldownStateChangedListener(frameListener);

        attach(headerLayout, searchType);
    }

    /**
     * Attaches the drilldown frame and touch handling to the given layout.
     *
     * @param headerLayout layout to attach the drilldown ui and touch handlers to
     * @param searchType level of functionality to add to the layout
     */
    public void attach(PinnedHeaderLayout headerLayout, SearchType searchType) {
        // Detaches the frame from the previous layout so addView below does not receive a view
        // that still has a parent, which would throw.
        if (this.frameLayout != null && this.frame != null) {
            // remove currently-attached frame
            this.frameLayout.removeView(frame);
        }

        // Throws ClassCastException if the header's parent is not a CustomTouchFrameLayout.
        this.frameLayout = (CustomTouchFrameLayout) headerLayout.getParent();
        this.headerLayout = headerLayout;
        // searchType must be stored before computeHeight reads it.
        this.searchType = searchType;

        // the drilldown touch handling callbacks are created once and reused on later attaches
        int height = computeHeight();
        frame.setFixedHeight(height);
        if (touchListener == null) {
            touchListener = new DrilldownTouchListener(context);
        }
        touchListener.setMaxTranslation(height);
        touchListener.setHeaderLayout(this.headerLayout);
        touchListener.setFrame(frame);
        touchListener.setSearchType(searchType);

        // Re-applies the last state, animated, so the reused touch listener matches the panel mode
        // active before the re-attach.
        if (state != null) {
            setState(state);
        }

        frameLayout.setCustomTouchListener(touchListener);

        // Index 0 places the frame first in the child order, drawn beneath the layout's other
        // children.
        frameLayout.addView(frame, 0);
    }

    /**
     * Updates drilldown frame layout & search field placeholder for the current navigation state.
     *
     * @param navigationState Current navigation state of the drilldown controller
     */
    public void updateNavigation(NavigationState navigationState) {
        // Only the first call stores the state and, in FULL_DRILLDOWN, starts the tree load; later
        // calls keep the stored state and only rebuild the frame's rows and refresh the hint.
        if (this.navigationState == null) {
            this.navigationState = navigationState;
            frame.setNavigationState(navigationState);
            if (searchType == SearchType.FULL_DRILLDOWN) {
                queryManager.loadTree(navigationState, query);
            }
        }
        frame.setNavigationState(this.navigationState);

        // The hint follows the category group of the argument, not of the stored navigationState.
        if (frame != null && frame.getSearchField() != null) {
            // choose a placeholder at random

            String searchPlaceholder;
            // Music, photos and documents each draw a random hint from their own list with a
            // generic group string as fallback; COLLECTION and all other groups get one fixed
            // string.
            switch (navigationState.getCategoryGroup()) {
                case MUSIC:
                    Optional<String> musicPlaceholder = pickPlaceholder(
                            R.string.menu_search_placeholder_artists,
                            R.string.menu_search_placeholder_albums,
                            R.string.menu_search_placeholder_songs
                    );
                    searchPlaceholder = musicPlaceholder.isPresent()
                            ? musicPlaceholder.get()
                            : context.getString(R.string.menu_search_music);
                    break;
                case PHOTOS_AND_VIDEOS:
                    Optional<String> photosPlaceholder = pickPlaceholder(
                            R.string.menu_search_placeholder_cities,
                            R.string.menu_search_placeholder_states,
                            R.string.menu_search_placeholder_countries,
                            R.string.menu_search_placeholder_regions,
                            R.string.menu_search_placeholder_phone,
                            R.string.menu_search_placeholder_camera,
                            R.string.menu_search_placeholder_panorama
                    );
                    searchPlaceholder = photosPlaceholder.isPresent()
                            ? photosPlaceholder.get()
                            : context.getString(R.string.menu_search_photos);
                    break;
                case DOCUMENTS:
                    Optional<String> docs = pickPlaceholder(
                            R.string.menu_search_placeholder_titles,
                            R.string.menu_search_placeholder_filenames,
                            R.string.menu_search_placeholder_types,
                            R.string.menu_search_placeholder_extensions
                    );
                    searchPlaceholder = docs.isPresent()
                            ? docs.get()
                            : context.getString(R.string.menu_search_docs);
                    break;
                case COLLECTION:
                    searchPlaceholder = context.getString(R.string.collections_search_collections);
                    break;
                default:
                    searchPlaceholder = context.getString(R.string.menu_search);
            }

            frame.getSearchField().setHint(searchPlaceholder);
        }
    }

    /**
     * Picks uniformly among the given string resources. Math.random is below 1, so the index stays
     * in range: with three resources, 0.7 * 3 = 2.1 truncates to 2, the last one. Returns absent
     * for a null or empty array.
     */
    private Optional<String> pickPlaceholder(@StringRes int... resources) {
        if (resources == null || resources.length == 0) {
            return Optional.absent();
        }
        int i = (int) (Math.random() * resources.length);
        return Optional.of(context.getString(resources[i]));
    }

    /**
     * Responsible for setting the available interactions via touch.
     */
    public void setState(DrilldownState state) {
        // Passes animate as true, so SEARCHING and CONSUMING also post a slide to their resting
        // offset.
        applyState(state, true);
    }

    /** Resets the drilldown navigation and the text query, then refreshes the results. */
    public void reset() {
        // Throws if updateNavigation has not stored a state yet. frame.clearAll empties the search
        // field, whose text watcher reports the empty query through onQueryChanged and so runs
        // refreshResults from there as well as below.
        navigationState.reset();
        query = null;
        results = null;
        frame.clearAll();
        refreshResults();
    }

    /** Move up one level in the tag hierarchy. If we are at the root, clear the text query. */
    public void handleBack(){
        // When drilled down, popToken removes the top token and the frame's onNodeRemoved callback
        // drills the state up and refreshes; at the root a non-null query is cleared through
        // reset, and with no query nothing happens.
        if (!navigationState.isOriginal()) {
            frame.popToken();
        } else {
            if (query != null) {
                reset();
            }
        }
    }

    public void refreshLayout() {
        // Recomputes the panel height for the current screen, applies it to both the touch limits
        // and the frame, then posts finishDrag(false) to the next animation frame, after the new
        // height is set.
        if (touchListener != null && frame != null) {
            int height = computeHeight();
            touchListener.setMaxTranslation(height);
            frame.setFixedHeight(height);
            frame.postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    touchListener.finishDrag(false);
                }
            });

            // A locked panel has sliding disabled again after its limits change.
            if (state == DrilldownState.LOCKED) {
                touchListener.disableSlide();
            }
        }
    }

    private int computeHeight() {
        return searchType == SearchType.FULL_DRILLDOWN
                ? (int) (DisplayHelper.getInstance().getScreenSize(context).y * HEIGHT_FRACTION)
                : fixedHeight;
    }

    /**
     * Responsible for setting keep open, sliding, min translation and animation
     *
     * @param state current state of the panel
     */
    private void applyState(DrilldownState state, boolean animate) {
        // state must not be null, since switching on a null enum throws NullPointerException; it
        // is stored first so attach and refreshLayout can re-apply it.
        this.state = state;
        switch (state) {
            case SEARCHING:
                // SEARCHING rests the panel at fixedHeight and keeps it open while the query has
                // text.
                touchListener.setKeepOpen(!TextUtils.isEmpty(query));
                touchListener.enableSlide();
                touchListener.setMinTranslation(fixedHeight);
                if (animate) {
                    scrollToOffset(fixedHeight);
                }
                break;
            case CONSUMING:
                touchListener.setKeepOpen(false);
                touchListener.enableSlide();
                // CONSUMING closes fully to 0 when no search is running but rests at fixedHeight
                // while searching is still true; refreshResults clears searching before it sets
                // CONSUMING, so that path slides to 0.
                if (!searching) {
                    touchListener.setMinTranslation(0.0f);
                    if (animate) {
                        scrollToOffset(0);
                    }
                } else {
                    touchListener.setMinTranslation(fixedHeight);
                    if (animate) {
                        scrollToOffset(fixedHeight);
                    }
                }
                break;
            case LOCKED:
                // LOCKED drops the minimum to 0 and disables sliding without moving the panel.
                touchListener.setKeepOpen(false);
                touchListener.setMinTranslation(0.0f);
                touchListener.disableSlide();
                break;
        }
    }

    /** Posts a slide of the drilldown panel to the given offset. */
    private void scrollToOffset(final int offset) {
        // Posted to the header's message queue, so the slide runs after the current call chain
        // finishes rather than inside it.
        headerLayout.post(new Runnable() {
            @Override
            public void run() {
                touchListener.slideTo(offset);
            }
        });
    }

    /**
     * Does the work to sync the current drilldown state with the items shown.
     */
    private void refreshResults() {
        // In FULL_DRILLDOWN the tree is reloaded on every change so the frame's rows follow the
        // new drill level; the tree callback publishes the matching finish status.
        if (searchType == SearchType.FULL_DRILLDOWN) {
            SkydroidEventBus.getInstance().publishAsync((new SearchEvent(SearchEvent.SearchStatus.STARTED)));
            queryManager.loadTree(navigationState, query);
        }

        // A search runs when the state has been drilled away from its original level or the query
        // has text; otherwise the panel returns to the unfiltered view.
        if (!navigationState.isOriginal() || !TextUtils.isEmpty(query)) {
            if (customListener != null) {
                // A custom listener replaces the built-in search, and no STARTED event is
                // published for it.
                customListener.onSearchRequested(navigationState, query);
            } else {
                SkydroidEventBus.getInstance().publishAsync((new SearchEvent(SearchEvent.SearchStatus.STARTED)));
                queryManager.search(navigationState, query);
            }
            // searching is set before setState so applyState reads the current value.
            searching = true;
            setState(DrilldownState.SEARCHING);
        } else {
            SkydroidEventBus.getInstance().publishAsync(new SearchEvent(SearchEvent.SearchStatus.INITIATED));
            searching = false;
            // Cancels the manager's search and then reports the unfiltered state to
            // resultsCallback through onTreeLoaded.
            queryManager.cancelSearch();
            setState(DrilldownState.CONSUMING);
            if (resultsCallback != null) {
                resultsCallback.onTreeLoaded();
            }
        }
        // keep the panel open while a text query is entered
        touchListener.setKeepOpen(!TextUtils.isEmpty(query));
    }

    public boolean isPanelOpen() {
        // Open means the content frame has been translated further than fixedHeight; resting
        // exactly at fixedHeight while searching does not count.
        return headerLayout != null && headerLayout.getContentFrame().getTranslationY() > fixedHeight;
    }

    public void show() {
        if (touchListener != null) {
            touchListener.slideUp();
        }
    }

    public void hide() {
        if (touchListener != null) {
            touchListener.toggleSlide();
        }
    }

    public AbstractDataArray<SearchResultsCluster> getResults() {
        return results;
    }

    /**
     * Takes a raw array, so the element type is not checked when it is stored.
     */
    public void setResults(AbstractDataArray results) {
        this.results = results;
    }

    public boolean isSearching() {
        return searching;
    }

    public void setCustomListener(CustomDrilldownListener customListener) {
        this.customListener = customListener;
    }
}
