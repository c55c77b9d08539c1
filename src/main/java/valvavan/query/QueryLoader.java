package valvavan.query;

import java.util.List;

import valvavan.core.UpError;

/**
 * Receives loaded query results.
 */
public interface QueryLoader<R extends AbstractQueryResult> {

    /**
     * Called when results are loaded.
     * <p>The {@code loader} parameter is used to load
     * additional results in the given {@code direction}.
     * @param loader A {@code loader} to page more results
     * @param results the loaded results
     * @param direction the direction in which the results should be loaded
     * @param hasMoreResults true if more results are available in the given direction
     */
    void onResultsLoaded(
            LoaderController<R> loader,
            List<R> results,
            AbstractQuery.ResultDirection direction,
            boolean hasMoreResults);

    /**
     * Called when the paging mechanism has no more results to load.
     * @param loader the loader that received the last set of results
     * @param direction the direction in which the loader ran out of results
     */
    @SuppressWarnings("UnusedParameters")
    void onEnd(LoaderController<R> loader, AbstractQuery.ResultDirection direction);

    /**
     * Called when an error occurs during a result load operation.
     * @param loader the loader in use at the time of the error
     * @param e An error occurring during a load operation
     */
    @SuppressWarnings("UnusedParameters")
    void onError(LoaderController<R> loader, UpError e);

    /**
     * Controls loading of result pages.
     */
    interface LoaderController<R> {
        /**
         * Loads more results expecting a return in the given direction.
         * @param direction the direction in which new results should be returned
         */
        void loadMore(AbstractQuery.ResultDirection direction);

        /**
         * Loads at most {@code maxResults} more results expecting a return in the given direction.
         * @param direction the direction in which new results should be returned
         * @param maxResults maximum number of results
         */
        void loadMoreLimited(AbstractQuery.ResultDirection direction, int maxResults);

        /**
         * Cancels all future loads.
         */
        void cancel();
    }
}
