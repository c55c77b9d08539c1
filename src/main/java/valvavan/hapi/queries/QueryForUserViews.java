package valvavan.hapi.queries;

import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import valvavan.core.UpException;
import valvavan.hapi.Valvavan;

/**
 * A {@link Query} for {@link valvavan.hapi.UpView UpViews}. Created by {@link
 * QueryManager#forUserViews()}.
 */
public final class QueryForUserViews extends Query<ViewQueryResult> {

    /**
     * Wraps an existing native query reference. New native queries are created through
     * forUserViews.
     */
    QueryForUserViews(long nativePeerReference) {
        super(nativePeerReference);
    }

    /**
     * Lets the base query wrap native references it derives from this one as this subtype.
     */
    @Override
    protected Query<ViewQueryResult> createQueryFromNativeReference(long nativePeerReference) {
        return new QueryForUserViews(nativePeerReference);
    }

    /**
     * Creates an unfiltered {@link QueryForUserViews} for the given {@link Valvavan} client. Created
     * by {@link QueryManager#forUserViews()}.
     *
     * @param client {@link Valvavan} client
     * @return unfiltered query
     */
    static QueryForUserViews forUserViews(Valvavan client) {
        // The user id is read from the client at creation, so the native query is bound to that
        // user.
        long reference = createForUserViews(client.getUserId().getAsLong());
        return new QueryForUserViews(reference);
    }

    /**
     * Subscribes to this query and waits up to 45 seconds for a view of type
     * {@link UpViewType#HOME}.
     *
     * @param client The {@link Valvavan} client that this query is being run for
     * @return List of {@link ViewQueryResult ViewQueryResults}, one for each view of type {@link
     * UpViewType#HOME} received so far.
     */
    public final List<ViewQueryResult> getViewsForHomeView(Valvavan client) {
        // Blocks the calling thread for up to 45000 ms.
        return HomeViewResultsSubscriber.getViewsForHomeView(client, this,
                                                             TimeUnit.SECONDS.toMillis(45));
    }

    @Override
    protected Class<ViewQueryResult> getResultsClass() {
        return ViewQueryResult.class;
    }

    private static native long createForUserViews(long userId);

    static {
        // Registers how native references map to instances of this class and back.
        logTag.getInstance().registerNativeObjectClass(
                QueryForUserViews.class,
                new startX<QueryForUserViews>() {
                    @Override
                    public QueryForUserViews createObjectFromReference(long l) {
                        return new QueryForUserViews(l);
                    }

                    @Override
                    public long getReferenceFromObject(QueryForUserViews queryForUserViews) {
                        return queryForUserViews.getNativePeerReference();
                    }
                });
    }


    /**
     * One-shot subscriber. The latch count is 1, so the wait ends at the first HOME view, the
     * first error or the timeout, whichever comes first.
     */
    static class HomeViewResultsSubscriber implements QuerySubscriber<ViewQueryResult> {

        final CountDownLatch countDownLatch;

        final List<ViewQueryResult> results;
        private UpException error;

        private HomeViewResultsSubscriber() {
            countDownLatch = new CountDownLatch(1);
            results = new ArrayList<>();
        }

        @SneakyThrows
        public static List<ViewQueryResult> getViewsForHomeView(Valvavan client,
                                                                Query query,
                                                                long timeout) {
            HomeViewResultsSubscriber resultsSubscriber = new HomeViewResultsSubscriber();
            query.subscribe(resultsSubscriber, client);
            try {
                // The boolean from await is not checked. On timeout the views collected so far are
                // returned, which may be an empty list.
                resultsSubscriber.countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
                // An error is rethrown even if HOME views were collected before it arrived.
                UpException error = resultsSubscriber.getError();
                if (error != null)
                {
                    throw error;
                }
                synchronized (resultsSubscriber.results) {
                    return new ArrayList<>(resultsSubscriber.results);
                }
            } catch (InterruptedException e) {
                // Interruption reaches the caller as an UpException.
                throw new UpException(e);
            } finally {
                // Whether views, a timeout or an error ended the wait, no callback comes later.
                query.close();
            }
        }

        /**
         * Synchronized so an error set on the callback thread is visible to the waiting thread.
         */
        private synchronized void setError(UpException error) {
            this.error = error;
        }

        private synchronized UpException getError() {
            return error;
        }


        @Override
        public void onResultsAdded(List<ViewQueryResult> results) {
            for (ViewQueryResult result : results) {
                // Non-HOME views are dropped and do not release the wait. Further countDown calls
                // after the first have no effect.
                if (result.getViewType() == UpViewType.HOME) {
                    synchronized (this.results) {
                        this.results.add(result);
                    }
                    countDownLatch.countDown();
                }
            }
        }

        /**
         * Removals, updates and completion are ignored. Only HOME additions and errors end the
         * wait.
         */
        @Override
        public void onResultsRemoved(List<ViewQueryResult> results) {
        }

        @Override
        public void onResultsUpdated(List<ViewQueryResult> results) {
        }

        @Override
        public void onOriginQueryCompleted() {
        }

        @Override
        public void onError(QueryException e) {
            // The error is stored before the latch is released, so the waiting thread sees it
            // after await returns.
            setError(e);
            countDownLatch.countDown();
        }
    }
}
