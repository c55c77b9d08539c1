/*
 * Runs two kinds of background work for drilldown navigation, tree loading and search, and reports
 * each through its own listener. Each start method cancels the previous task of its kind first,
 * and every task checks isCancelled before notifying, so only the latest request is heard. The
 * tree task edits the navigation state's nodes in place, swapping in pending children. The search
 * task builds one multi-subquery advanced search for the current category group, runs it, and
 * turns each result into a SearchResultsCluster. It then adds matching local facets, sorts the
 * list by ATTRIBUTE_ORDER and hands it to resultsListener.
 */
package com.valvavan.skydroid.drilldown;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ClusterArray;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.data.SimpleDataArray;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import valvavan.core.TypedMap;
import valvavan.core.UpException;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.LocalSearchClusterResult;
import valvavan.query.QueryUtils;
import valvavan.unhapi.queries.AdvancedSearchQuery;
import valvavan.unhapi.queries.AdvancedSearchQueryResult;
import valvavan.views.ViewId;

/**
 * Helper class designed to asynchronously run a Search. Responsible to notify the UI using Listeners.
 */
public final class DrilldownQueryManager {

    private static final String logTag = "DrilldownQueryManager";
    /**
     * Caps the rows per grouped subquery.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Public callback to know when search is done/when results are available
     **/
    private final OnTreeLoadedListener treeListener;
    /**
     * Receives search results or errors; may be null, in which case the search task delivers
     * nothing.
     */
    private final OnResultsLoadedListener resultsListener;

    /**
     * Sort weights for sortResults, lowest first: an ALBUM_ARTIST cluster (0) precedes an
     * AUDIO_ARTIST cluster (10), and a FILENAME_NO_EXTENSION cluster (120) comes last. The map
     * includes the key of every subquery that search builds.
     */
    private static final Map<MetadataKey, Integer> ATTRIBUTE_ORDER = Maps.newHashMap();

    static {

        ATTRIBUTE_ORDER.put(MetadataKey.ALBUM_ARTIST, 0);
        ATTRIBUTE_ORDER.put(MetadataKey.AUDIO_ARTIST, 10);
        ATTRIBUTE_ORDER.put(MetadataKey.ALBUM, 20);
        ATTRIBUTE_ORDER.put(MetadataKey.COUNTRY, 30);
        ATTRIBUTE_ORDER.put(MetadataKey.STATE, 40);
        ATTRIBUTE_ORDER.put(MetadataKey.CITY, 50);
        ATTRIBUTE_ORDER.put(MetadataKey.ACQUISITION_V1, 60);
        ATTRIBUTE_ORDER.put(MetadataKey.ASPECT_RATIO, 70);
        ATTRIBUTE_ORDER.put(MetadataKey.CONTENT_TYPE, 80);
        ATTRIBUTE_ORDER.put(MetadataKey.CONTENT_TITLE, 90);
        ATTRIBUTE_ORDER.put(MetadataKey.CONTENT_TEXT_V2, 100);
        ATTRIBUTE_ORDER.put(MetadataKey.FILENAME, 110);
        ATTRIBUTE_ORDER.put(MetadataKey.FILENAME_NO_EXTENSION, 120);
    }

    /**
     * The current running Search task
     **/
    private SkydroidAsyncTask<Void, Void, AbstractDataArray<SearchResultsCluster>> searchTask;

    /**
     * The last tree task started, kept so that cancelLoadTree can reach it; null until loadTree
     * first runs.
     */
    private LoadTreeTask treeTask = null;

    private ClusterArray clusterArray;

    /**
     * Both listeners are fixed for the manager's lifetime; each new tree task receives
     * treeListener when it is created.
     */
    public DrilldownQueryManager(DrilldownQueryManager.OnTreeLoadedListener treeListener,
                                 DrilldownQueryManager.OnResultsLoadedListener resultsListener) {

        this.treeListener = treeListener;
        this.resultsListener = resultsListener;
    }

    public void loadTree(NavigationState navigationState, String term) {

        // Cancelling first means an older tree task returns early in notifyResult, so only the
        // newest load reaches the listener.
        cancelLoadTree();
        treeTask = new LoadTreeTask(treeListener);
        // The state and the term become params[0] and params[1], in the order filterNodes reads
        // them.
        treeTask.executeOnExecutor(SkydroidExecutors.getTreeLoadingExecutor(), navigationState, term);
    }

    public static interface OnTreeLoadedListener {

        /**
         * This callback is invoked when the tree has been loaded.
         */
        public void onTreeLoaded();

        /**
         * This callback is invoked if loading the tree errors out
         *
         * @param e the exception
         */
        public void onTreeError(Exception e);
    }

    /**
     * Raw-typed task: its parameters arrive as Object[] and its result is cast to Void. Being
     * static, it reaches the UI only through the listener passed in.
     */
    private static class LoadTreeTask extends SkydroidAsyncTask {

        private OnTreeLoadedListener listener;

        public LoadTreeTask(OnTreeLoadedListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] voids) {
            return filterNodes(valvavan, voids);
        }

        /**
         * Works in place on the state's current nodes and always returns null, so success or
         * failure is seen only through getException in notifyResult. The term in params[1] is read
         * but not used.
         */
        protected Void filterNodes(SkydroidValvavan valvavan, Object... params) {

            NavigationState navigationState = (NavigationState) params[0];
            String term = (String) params[1];

            for (Node node : navigationState.getCurrentNodes()) {

                // Leaf nodes and nodes whose children were never loaded are left as they are.
                if (!node.hasChildKey() || node.getChildren() == null) {
                    continue;
                }

                // On the original tree, pending children replace the children; an empty pending list is cleared
                if (navigationState.isOriginal() &&
                        (!navigationState.isOriginal() || (node.getPendingChildren() != null && !node.getPendingChildren().isEmpty()))) {

                    // The condition reduces to an original state whose pending list holds at least
                    // one node. On a non-original state neither branch runs, so no node changes.
                    node.setChildren(node.getPendingChildren());

                } else if (navigationState.isOriginal()) {
                    // Reached on an original state when the pending list is null or empty. For
                    // example, a node with pending list [] keeps its current children, and its
                    // pending list becomes null.
                    node.setPendingChildren(null);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            notifyResult((Void)o);
        }

        protected void notifyResult(Void result) {
            // A task cancelled by a newer loadTree or by cancelLoadTree stays silent, even after
            // finishing its work.
            if (isCancelled()) {
                return;
            }

            // A non-null exception from the task means the background step failed; otherwise the
            // tree counts as loaded.
            Exception error = getException();
            if (error == null) {
                listener.onTreeLoaded();
            } else {
                listener.onTreeError(error);
            }
        }
    }

    public void cancelLoadTree() {
        // Does nothing when no tree task was ever started; passing true also asks that a running
        // background step be interrupted.
        if (treeTask != null) {
            treeTask.cancel(true);
        }
    }


    /**
     * Cancels any previous search, then starts an anonymous task on the search executor. That task
     * builds the query, converts results and local facet matches into sorted clusters, and
     * delivers them to resultsListener. A cancelled task drops both its results and its errors.
     */
    public void search(final NavigationState navigationState, final String term) {

        cancelSearch();

        searchTask = new SkydroidAsyncTask<Void, Void, AbstractDataArray<SearchResultsCluster>>() {

            @Override
            protected AbstractDataArray<SearchResultsCluster> doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void[] param) throws UpException {
                return runSearch(valvavan, param);
            }

            @Override
            protected void onSuccess(AbstractDataArray<SearchResultsCluster> results) {
                // notifyResults ignores a null result, which occurs when no query exists for the
                // category group or the task was cancelled early.
                notifyResults(results);
            }

            @Override
            protected void onError(Exception e) {
                // Cancel was called, no need to notify errors...
                if (resultsListener != null && !isCancelled()) {
                    resultsListener.onResultsError(e);
                }
            }

            protected AbstractDataArray<SearchResultsCluster> runSearch(SkydroidValvavan valvavan, Void... params) throws UpException {

                // Returns before building or executing any query if the task is already cancelled;
                // the null result is then ignored.
                if (isCancelled()) {
                    return null;
                }
                try {
                    CategoryGroup categoryGroup = navigationState.getCategoryGroup();
                    // The category's UI value is the first predicate of every subquery, so matches
                    // are restricted to that category.
                    String categoryValue = categoryGroup.getUiCategory().getValue();
                    List<AdvancedSearchQueryResult> results = null;
                    AdvancedSearchQuery query = null;
                    AdvancedSearchQuery builder = null;
                    // Every subquery below runs in this home view.
                    ViewId homeViewId = valvavan.getHomeViewId();
                    builder = AdvancedSearchQuery.newQuery();

                    UpLog.logWarn("search query category: " + categoryGroup);

                    // Used in the result loop to keep only the first CONTENT_TITLE result and the
                    // first FILENAME_NO_EXTENSION result.
                    boolean skipTitle = false;
                    boolean skipFileName = false;

                    // Only the three groups below build a query; for any other group query stays
                    // null and runSearch returns null.
                    switch (categoryGroup) {

                        // The place subqueries group by progressively more attributes. A CITY
                        // match, for example, is grouped by state, country and city together, so
                        // each cluster carries its parent places. The acquisition subquery also
                        // groups by make and model.
                        case PHOTOS_AND_VIDEOS:

                            // Each subquery id is the MetadataKey name, which the result loop
                            // turns back into a key with valueOf. Grouped subqueries return up to
                            // PAGE_SIZE groups each; the filename subquery is limited to 1.
                            query = builder
                                    .subQueryInView(MetadataKey.COUNTRY.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationAttributes(MetadataKey.COUNTRY)
                                    .addPredicate(MetadataKey.COUNTRY, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE).addToQuery()

                                    .subQueryInView(MetadataKey.STATE.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationAttributes(MetadataKey.STATE, MetadataKey.COUNTRY)
                                    .addPredicate(MetadataKey.STATE, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE)
                                    .addToQuery()

                                    .subQueryInView(MetadataKey.CITY.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationAttributes(MetadataKey.STATE, MetadataKey.COUNTRY, MetadataKey.CITY)
                                    .addPredicate(MetadataKey.CITY, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE)
                                    .addToQuery()

                                    .subQueryInView(MetadataKey.ACQUISITION_V1.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationAttributes(MetadataKey.ACQUISITION_V1, MetadataKey.ACQUISITION_MAKE, MetadataKey.ACQUISITION_MODEL)
                                    .addPredicate(MetadataKey.ACQUISITION_V1, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE)
                                    .addToQuery()

                                    .subQueryInView(MetadataKey.FILENAME_NO_EXTENSION.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addPredicate(MetadataKey.FILENAME_NO_EXTENSION, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setLimit(1)
                                    .addToQuery();

                            break;

                        // Artist, album artist and album are grouped subqueries. The AUDIO_ARTIST
                        // and ALBUM subqueries also sort their groups ascending by their two
                        // attributes, and the title subquery returns a single matching item.
                        case MUSIC:

                            query = builder
                                    .subQueryInView(MetadataKey.ALBUM_ARTIST.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationAttributes(MetadataKey.ALBUM_ARTIST)
                                    .addPredicate(MetadataKey.ALBUM_ARTIST, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE).addToQuery()

                                    .subQueryInView(MetadataKey.AUDIO_ARTIST.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationSortAscending(MetadataKey.AUDIO_ARTIST).addAggregationSortAscending(MetadataKey.ALBUM)
                                    .addAggregationAttributes(MetadataKey.AUDIO_ARTIST, MetadataKey.ALBUM)
                                    .addPredicate(MetadataKey.AUDIO_ARTIST, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE).addToQuery()

                                    .subQueryInView(MetadataKey.ALBUM.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addAggregationSortAscending(MetadataKey.ALBUM_ARTIST).addAggregationSortAscending(MetadataKey.ALBUM)
                                    .addAggregationAttributes(MetadataKey.ALBUM_ARTIST, MetadataKey.ALBUM)
                                    .addPredicate(MetadataKey.ALBUM, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setAggregationLimit(PAGE_SIZE).addToQuery()

                                    .subQueryInView(MetadataKey.CONTENT_TITLE.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addPredicate(MetadataKey.CONTENT_TITLE, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setLimit(1).addToQuery();

                            break;

                        // Documents use only two single-row subqueries, one over extracted text
                        // and one over the file name, with no grouping.
                        case DOCUMENTS:

                            query = builder
                                    .subQueryInView(MetadataKey.CONTENT_TEXT_V2.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addPredicate(MetadataKey.CONTENT_TEXT_V2, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setLimit(1).addToQuery()

                                    .subQueryInView(MetadataKey.FILENAME_NO_EXTENSION.name(), homeViewId)
                                    .addPredicate(MetadataKey.UI_CATEGORY, AdvancedSearchQuery.PredicateOperator.EQUAL, categoryValue)
                                    .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                                    .addPredicate(MetadataKey.FILENAME_NO_EXTENSION, AdvancedSearchQuery.PredicateOperator.FUZZY_EQUAL, term)
                                    .setLimit(1).addToQuery();

                            break;
                    }

                    if (query != null) {
                        // The query runs against the file system obtained from valvavan; an
                        // IOException here is rethrown as UpException below.
                        results = query.execute(valvavan.getUpFs());
                    }

                    // With no result list, the method falls through to return null.
                    if (results != null) {
                        List<SearchResultsCluster> searchResults = new ArrayList<>();

                        for (AdvancedSearchQueryResult result : results) {

                            UpLog.info(logTag, "-----" + result);

                            // valueOf turns the subquery id back into its key; this relies on
                            // every subquery having been created with key.name() as its id.
                            MetadataKey key = MetadataKey.valueOf(result.getQueryId());

                            // Keep only the first title result and the first filename result
                            if (key == MetadataKey.CONTENT_TITLE) {
                                if (skipTitle) {
                                    continue;
                                }
                                skipTitle = true;

                            }
                            if (key == MetadataKey.FILENAME_NO_EXTENSION) {
                                if (skipFileName) {
                                    continue;
                                }
                                skipFileName = true;

                            }

                            TypedMap<MetadataKey, Object> values = result.getValues();

                            // Don't show empty mappings...
                            if (values != null) {

                                // The cluster title is the value of the subquery's own key, such
                                // as the country name for a COUNTRY result, or null when that
                                // attribute is absent.
                                Object object = values.get(key);
                                String title = object != null ? object.toString() : null;

                                searchResults.add(SearchResultsCluster.createFromAdvancedSearchResult(valvavan, values, key, title, term, navigationState.getCategoryGroup()));
                            }
                        }

                        // Local facet matches for the same term join the server results; entries
                        // that are not LocalSearchClusterResult are skipped.
                        ArrayList<Object> localResults = QueryUtils.facetsMatching(term);

                        if (!localResults.isEmpty()) {

                            for (Object object : localResults) {

                                if (object instanceof LocalSearchClusterResult) {
                                    searchResults.add(SearchResultsCluster.createFromLocalSearchClusterResult(valvavan, (LocalSearchClusterResult) object,
                                            navigationState.getCategoryGroup()));

                                }
                            }
                        }

                        // Sorting before wrapping means the listener receives clusters in
                        // ATTRIBUTE_ORDER order.
                        sortResults(searchResults);
                        // Wraps the sorted list together with the category group and a fixed
                        // label.
                        return new SimpleDataArray<>(searchResults, navigationState.getCategoryGroup(), "search results");
                    }
                } catch (IOException e) {
                    // Wrapped because UpException is the only checked exception runSearch
                    // declares.
                    throw new UpException(e);
                }
                return null;
            }

            private void sortResults(List<SearchResultsCluster> allResults) {

                // Collections.sort is stable, so clusters with equal weight keep their insertion
                // order: server results first, then local facets.
                Collections.sort(allResults, new Comparator<SearchResultsCluster>() {

                    @Override
                    public int compare(SearchResultsCluster lhs, SearchResultsCluster rhs) {

                        MetadataKey firstAttribute;
                        MetadataKey secondAttribute;
                        firstAttribute = lhs.getAttribute();
                        secondAttribute = rhs.getAttribute();

                        // Compares the Integer weights. A STATE cluster (40) against a CITY
                        // cluster (50) gives a negative value, so STATE comes first.
                        return ATTRIBUTE_ORDER.get(firstAttribute).compareTo(ATTRIBUTE_ORDER.get(secondAttribute));
                    }
                });
            }

            /**
             *
             * Sends the results back to the activity using the resultsListener.
             */
            protected void notifyResults(AbstractDataArray<SearchResultsCluster> results) {
                // A search superseded by cancelSearch never delivers, even if its background work
                // completed.
                if (isCancelled()) {
                    return;
                }

                // A null result is dropped without any callback, so the listener hears nothing for
                // categories that build no query.
                if (resultsListener != null && results != null) {
                    resultsListener.onResultsLoaded(results);
                }
            }
        };

        // Uses the search executor, which is separate from the tree-loading executor.
        this.searchTask.executeOnExecutor(SkydroidExecutors.getSearchExecutor());
    }

    /**
     * Public interface used to notify on results availability.
     */
    public static interface OnResultsLoadedListener {

        /**
         * This callback is invoked when the Search is made and after results have been fetched.
         *
         * @param results the search results
         */
        public void onResultsLoaded(AbstractDataArray<SearchResultsCluster> results);

        /**
         * This callback is invoked if the Search errors out
         *
         * @param e the exception
         */
        public void onResultsError(Exception e);
    }

    // Can be called to cancel the searchTask
    public void cancelSearch() {

        // Does nothing when no search was started; otherwise the task's isCancelled checks
        // suppress both the result callback and the error callback.
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
    }
}
