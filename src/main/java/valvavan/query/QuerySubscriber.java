package valvavan.query;

import java.util.List;

/**
 * Processes query results published by a subscription.
 */
public interface QuerySubscriber<R extends AbstractQueryResult> {

    /**
     * Called when the subscriber receives a set of results from a subscription publisher.
     * @param subscriptionController a controller for this subscriber
     * @param documents a list of newly inserted documents
     */
    void onResultsInserted(SubscriptionController<R> subscriptionController,
                           List<R> documents);
    /**
     * Called when the subscriber receives a set of results from a subscription publisher.
     * @param subscriptionController a controller for this subscriber
     * @param documents a list of newly updated documents
     */
    void onResultsUpdated(SubscriptionController<R> subscriptionController,
                          List<R> documents);

    /**
     * Called when the subscriber receives a set of results from a subscription publisher.
     * @param subscriptionController a controller for this subscriber
     * @param documents a list of newly removed documents
     */
    void onResultsRemoved(SubscriptionController<R> subscriptionController,
                           List<R> documents);

    /** Controls state for a subscription. */
    interface SubscriptionController<R> {
        /**
         * Replaces the original result with a new value.
         * @param original the original value
         * @param replacement the replacement value
         */
        void replaceResult(R original, R replacement);

        /**
         * Pauses the subscription.
         */
        void pause();

        /**
         * Resumes the subscription.
         */
        void resume();

        /**
         * Requests a refresh of this subscription.
         */
        void refresh();

        /**
         * Request that the subscription close.
         */
        void close();
    }
}
