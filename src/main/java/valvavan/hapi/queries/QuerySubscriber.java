package valvavan.hapi.queries;

import java.util.List;

/**
 * Defines the behavior for a class that wishes to consume query results from a
 * {@link Query}. This class also contains the callbacks to communicate the status
 * of the query to the subscriber.
 *
 * @param <T> Type of QueryResult that the subscriber wishes to digest.
 */
public interface QuerySubscriber<T> {

    /**
     * Called by this subscriber's {@link Query} to add new results to the result set.
     *
     * @param results items to be added to result set.
     */
    void onResultsAdded(List<T> results);

    /**
     * Called by this subscriber's {@link Query} to remove {@link QueryResult}s from the result set.
     *
     * @param results items to be removed from result set.
     */
    void onResultsRemoved(List<T> results);

    /**
     * Called by this subscriber's {@link Query} to update {@link QueryResult}s from the result set.
     *
     * @param results items to be updated in the result set.
     */
    void onResultsUpdated(List<T> results);

    /**
     * Called when the origin query has completed.
     */
    void onOriginQueryCompleted();

    /**
     * Called when there was an error issuing or processing the query.
     *
     * @param e The cause of the error.
     */
    void onError(QueryException e);
}
