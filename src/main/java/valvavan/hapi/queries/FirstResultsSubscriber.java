/*
 * Waits for the first batch a query adds, for the blocking getFirstResults path. getFirstResults
 * subscribes a fresh instance and waits on its one-count latch up to the timeout, which only an
 * added batch or an error opens. It then rethrows any stored error and returns a copy of the
 * results. Removals and updates are ignored.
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
class FirstResultsSubscriber<R> implements QuerySubscriber<R>
{
    final CountDownLatch countDownLatch;
    final List<R> results;

    private UpException error;

    /**
     * Private, so the only way to create one is through getFirstResults.
     */
    private FirstResultsSubscriber()
    {
        countDownLatch = new CountDownLatch(1);
        this.results = new ArrayList<R>();
    }

    /**
     * The error is written on the callback thread and read by the waiting caller, so both
     * accessors share this object's monitor.
     */
    private synchronized void setError(final UpException error)
    {
        this.error = error;
    }

    private synchronized UpException getError()
    {
        return error;
    }

    @Override
    public synchronized void onResultsAdded(final List<R> results)
    {
        for (final R result : results) {
            this.results.add(result);
        }

        // Any batch releases the waiter, even an empty one. Later batches are still appended, but
        // callers only receive a copy taken under this lock.
        countDownLatch.countDown();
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
    }

    @Override
    public void onError(final QueryException e)
    {
        setError(e);
        countDownLatch.countDown();
    }

    @SneakyThrows
    public static <T> List<T> getFirstResults(
        final Valvavan valvavan,
        final Query query,
        final int timeoutMilliSeconds)
    {
        final FirstResultsSubscriber<T> subscriber = new FirstResultsSubscriber<T>();
        query.subscribe(subscriber, valvavan);
        try {
            // On timeout the wait simply ends, and whatever has arrived is returned, possibly an
            // empty list.
            subscriber.countDownLatch.await(timeoutMilliSeconds, TimeUnit.MILLISECONDS);

            final UpException error = subscriber.getError();
            if (error != null) {
                throw error;
            }

            // Locks the subscriber itself, the same monitor that onResultsAdded holds, so the copy
            // never sees a half-appended batch.
            synchronized (subscriber) {
                return new ArrayList<T>(subscriber.results);
            }
        } catch (InterruptedException e) {
            throw new UpException(e);
        }
    }
}
