/*
 * Collects every result a query adds until the query reports completion or fails, for the blocking
 * getAllResults path. getAllResults subscribes a fresh instance, waits on its one-count latch up
 * to the timeout, rethrows any stored error and returns a copy of the gathered results. Removals
 * and updates are ignored, so the list only grows.
 */
package valvavan.hapi.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import valvavan.core.UpException;
import valvavan.hapi.Valvavan;

@Deprecated
class AllResultsSubscriber<R> implements QuerySubscriber<R>
{
    final CountDownLatch countDownLatch;
    final List<R> results;

    /**
     * Set on the callback thread and read by the waiting caller, which is why both accessors are
     * synchronized.
     */
    private UpException error;

    AllResultsSubscriber()
    {
        countDownLatch = new CountDownLatch(1);
        this.results = new ArrayList<R>();
    }

    private synchronized void setError(final UpException error)
    {
        this.error = error;
    }

    final synchronized UpException getError()
    {
        return error;
    }

    @Override
    public void onResultsAdded(final List<R> results)
    {
        // The list is an ArrayList filled from callbacks under its own lock; a copy is handed back
        // once the latch opens or the wait times out.
        synchronized (this.results) {
            for (final R result : results) {
                this.results.add(result);
            }
        }
    }

    @Override public void onResultsRemoved(final List<R> results)
    {
    }

    @Override public void onResultsUpdated(final List<R> results)
    {
    }

    @Override
    public void onOriginQueryCompleted()
    {
        // Completion opens the latch, as an error does; batches that arrive afterwards are still
        // appended but are no longer waited for.
        countDownLatch.countDown();
    }

    @Override
    public void onError(final QueryException e)
    {
        setError(e);
        countDownLatch.countDown();
    }

    /**
     * SneakyThrows lets the stored error be rethrown without a throws clause, while an interrupted
     * wait is wrapped in a new UpException.
     */
    @SneakyThrows
    public static <T> List<T> getAllResults(
        final Valvavan valvavan,
        final Query query,
        final int timeoutMilliSeconds)
    {
        final AllResultsSubscriber<T> subscriber = new AllResultsSubscriber<T>();
        query.subscribe(subscriber, valvavan);
        try {
            // A timeout ends the wait the same way completion does and returns whatever has
            // arrived so far, possibly an empty list.
            subscriber.countDownLatch.await(timeoutMilliSeconds, TimeUnit.MILLISECONDS);

            final UpException error = subscriber.getError();
            if (error != null) {
                throw error;
            }

            synchronized (subscriber.results) {
                return new ArrayList<T>(subscriber.results);
            }
        } catch (InterruptedException e) {
            throw new UpException(e);
        }
    }
}
