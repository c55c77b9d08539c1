/*
 * Adapts a HAPI Query to the app's QueryProxy contract. The query is held unexecuted until
 * subscribe, which builds a fresh QuerySubscriber, stores the caller's Subscriber, and runs
 * hapiQuery.subscribe on a background executor. Results the query reports are converted to items,
 * then posted through TaskScheduler, where the base class's first/last and pagination bookkeeping
 * runs before the caller's Subscriber is told. Paging fixes the query window to the first and last
 * results and grows it: backwards once when fixed, forward on each loadNextPage.
 */
package com.valvavan.skydroid.data.hapi;

import android.os.AsyncTask;

import com.valvavan.skydroid.auth.AuthManager;
import com.valvavan.skydroid.concurrent.ExecutorProvider;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.QueryResultToItemConverter;
import com.valvavan.skydroid.util.TaskScheduler;
import com.valvavan.util.ArgChecks;
import com.valvavan.util.ThreadGuard;

import java.util.List;

import valvavan.hapi.queries.Query;
import valvavan.hapi.queries.QueryException;
import valvavan.hapi.queries.QueryResult;
import valvavan.hapi.queries.QuerySubscriber;

public class HapiQueryProxy<T, R extends QueryResult> extends QueryProxy<T, R> {

    QuerySubscriber<R> querySubscriber;
    /**
     * Volatile because the query callbacks write it before posting and callers read it through
     * hasMoreResults(). It starts true, subscribe resets it to true, and it becomes false only on
     * completion or error while a subscriber is present.
     */
    volatile boolean hasMoreResults = true;
    final Query<R> hapiQuery;

    /**
     * Creates an instance of this class, but does not execute the query immediately. Instead, the
     * caller hands me the query such that the caller can later decide when to execute this query. (The
     * method {@link #subscribe(com.valvavan.skydroid.data.QueryProxy.Subscriber, com.valvavan.skydroid.auth.AuthManager)}
     * will actually run the query.)
     */
    public HapiQueryProxy(Query<R> hapiQuery, QueryResultToItemConverter<T, R> converter) {
        super(converter);

        // Fails fast on a null query, since subscribe, loadNextPage and the window and compare
        // methods use hapiQuery without a check.
        ArgChecks.checkNotNull(hapiQuery);

        this.hapiQuery = hapiQuery;
    }

    /**
     * Runs the query in a background task; results arrive through the subscriber created by
     * {@link #createSubscriber()}.
     */
    @Override
    public void subscribe(final Subscriber<T> subscriber, final AuthManager authManager) {
        ThreadGuard.checkThread();
        ArgChecks.checkNotNull(subscriber);

        // Resets the flag so that subscribing again after completion or an error reports more
        // results until the query ends once more.
        hasMoreResults = true;

        // Assigned before the task starts because doInBackground reads this field when it runs.
        querySubscriber = createSubscriber();

        // Stored before the query runs so callbacks from the background task find it through
        // getSubscriber.
        setSubscriber(subscriber);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on ExecutorProvider's executor; authManager.getSession() is also evaluated
                // here, inside the background task, not on the calling thread.
                hapiQuery.subscribe(querySubscriber, authManager.getSession());
                return null;
            }
        }.executeOnExecutor(ExecutorProvider.getExecutor());
    }

    @Override
    protected void fixQueryWindow(R firstResult, R lastResult) {
        // Pins the query window between the first and last results passed in, then asks the query
        // to grow backwards from that window.
        hapiQuery.fix(firstResult, lastResult);
        hapiQuery.growBackwards();
    }

    @Override
    public void loadNextPage() {
        ThreadGuard.checkThread();

        // Paging needs pagination enabled in the base class; without it this throws instead of
        // growing the query.
        if (!isPaginate()) {
            throw new IllegalStateException("Must activate pagination by calling paginate() or setPageSizeHint()");
        }

        hapiQuery.growForward();
    }

    /**
     * Maps HAPI's boolean comparison to 0 when it returns true and -1 otherwise, so this never
     * returns a positive value.
     */
    @Override
    public int compareResults(R queryResult1, R queryResult2) {
        // converts the boolean comparison into an int
        return hapiQuery.compareResults(queryResult1, queryResult2) ? 0 : -1;
    }

    @Override
    public boolean hasMoreResults() {
        return hasMoreResults;
    }

    /**
     * Return the HAPI Query for this QueryProxy
     *
     * @return HAPI Query object
     */
    public Query<R> getHapiQuery() {
        return hapiQuery;
    }

    /**
     * Each callback reads getSubscriber() when it fires and does nothing at all if it returns
     * null.
     */
    private QuerySubscriber<R> createSubscriber() {

        return new QuerySubscriber<R>() {

            @Override
            public void onResultsAdded(final List<R> results) {

                final List<T> items = itemsFromQueryResults(results);
                final Subscriber<T> subscriber = getSubscriber();

                if (subscriber != null) {

                    // FIXME Do we need to post to the Main Thread here?
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Bookkeeping runs before delivery so base-class state already
                            // includes this batch when the subscriber's onResultsAdded runs.
                            updateFirstAndLastResults(results);
                            handlePagination(results);

                            subscriber.onResultsAdded(items);
                        }
                    });
                }
            }

            @Override
            public void onResultsRemoved(final List<R> results) {

                final Subscriber<T> subscriber = getSubscriber();

                if (subscriber != null) {

                    // Removed results are converted and delivered but leave the first/last
                    // bookkeeping untouched.
                    final List<T> items = itemsFromQueryResults(results);

                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            subscriber.onResultsRemoved(items);
                        }
                    });
                }
            }

            @Override
            public void onResultsUpdated(final List<R> results) {

                final Subscriber<T> subscriber = getSubscriber();

                if (subscriber != null) {

                    final List<T> items = itemsFromQueryResults(results);

                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Updated results refresh the first/last bookkeeping but, unlike added
                            // results, skip handlePagination.
                            updateFirstAndLastResults(results);
                            subscriber.onResultsUpdated(items);
                        }
                    });
                }
            }

            @Override
            public void onOriginQueryCompleted() {

                final Subscriber<T> subscriber = getSubscriber();

                if (subscriber != null) {

                    // Set before posting, so hasMoreResults() reads false even before onEnd is
                    // delivered.
                    hasMoreResults = false;

                    // FIXME Do we need to post to the Main Thread here?
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            subscriber.onEnd();
                        }
                    });
                }
            }

            @Override
            public void onError(final QueryException error) {

                final Subscriber<T> subscriber = getSubscriber();

                if (subscriber != null) {

                    hasMoreResults = false;

                    // FIXME Do we need to post to the Main Thread here?
                    TaskScheduler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            subscriber.onError(error);
                        }
                    });
                }
            }
        };
    }
}
