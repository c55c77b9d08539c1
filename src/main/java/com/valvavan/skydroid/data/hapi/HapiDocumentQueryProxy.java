/*
 * Adapts a native hapi document query to the QueryProxy item model. Subscribe installs a fresh
 * hapi subscriber and starts the hapi subscription on the query executor. That subscriber converts
 * result batches into DocumentItems and reposts each event through TaskScheduler to the item
 * subscriber. Paging and window fixing act directly on the hapi query, and hasMoreResults is
 * shared with the callbacks.
 */
package com.valvavan.skydroid.data.hapi;

import android.os.AsyncTask;

import com.valvavan.skydroid.auth.AuthManager;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.QueryResultToItemConverter;
import com.valvavan.skydroid.executors.ExecutorProvider;
import com.valvavan.skydroid.tasks.TaskScheduler;
import com.valvavan.util.ArgChecks;
import com.valvavan.util.ThreadGuard;

import java.util.List;

import valvavan.hapi.queries.DocumentQueryResult;
import valvavan.hapi.queries.Query;
import valvavan.hapi.queries.QueryException;
import valvavan.hapi.queries.QuerySubscriber;
import valvavan.results.ResultTrait;

/**
 * A proxy for a hapi query.
 * <p/>
 *
 * @param <R> The type of results used by the query
 */
public class HapiDocumentQueryProxy<R extends DocumentQueryResult & ResultTrait>
    extends QueryProxy<DocumentItem, R> {
  final Query<R> hapiQuery;
  /**
   * Volatile because the hapi callbacks clear it on their own thread while hasMoreResults reads it
   * elsewhere; subscribe resets it to true.
   */
  volatile boolean hasMoreResults = true;

  /**
   * The subscriber registered with the hapi query.
   */
  QuerySubscriber<R> querySubscriber;

  /**
   * Creates a new proxy
   *
   * @param query The underlying hapi query
   */
  public HapiDocumentQueryProxy(Query<R> query,
                                QueryResultToItemConverter<DocumentItem, R> converter) {
    super(converter);
    ArgChecks.checkNotNull(query);
    this.hapiQuery = query;
  }

  @Override
  public void subscribe(final Subscriber<DocumentItem> subscriber, final AuthManager authManager) {
    ThreadGuard.checkMainThread();
    ArgChecks.checkNotNull(subscriber);

    // A new hapi subscriber is made on each subscribe call, and the item subscriber is stored
    // before the background subscription starts, so posted callbacks find it set.
    querySubscriber = createSubscriber();
    hasMoreResults = true;
    setSubscriber(subscriber);
    // subscribe to the hapi query off the calling thread
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        // The session is read on the executor thread when the task runs, not at subscribe time.
        hapiQuery.subscribe(querySubscriber, authManager.getSession());
        return null;
      }
    }.executeOnExecutor(ExecutorProvider.getQueryExecutor());
  }

  @Override
  protected void fixQueryWindow(R queryResultMin, R queryResultMax) {
    // first, fix this window in place
    hapiQuery.fix(queryResultMin, queryResultMax);
    // then grow backwards
    hapiQuery.growBackwards();
  }

  @Override
  public void loadNextPage() {
    ThreadGuard.checkMainThread();
    // Paging must already be enabled on the proxy; otherwise this throws instead of growing the
    // query.
    if (!isPaginate()) {
      throw new IllegalStateException("Must activate pagination by calling "
          + "paginate() or setPageSizeHint()");
    }
    hapiQuery.growForward();
  }

  @Override
  public int compareResults(R queryResult1, R queryResult2) {
    // The hapi comparison returns a boolean, so this gives 0 for true and -1 otherwise, never a
    // positive value.
    return hapiQuery.compareResults(queryResult1, queryResult2) ? 0 : -1;
  }

  @Override
  public boolean hasMoreResults() {
    return hasMoreResults;
  }

  /**
   * Returns the hapi query used by this proxy.
   */
  public Query<R> getHapiQuery() {
    return hapiQuery;
  }

  /**
   * Creates a hapi query subscriber which forwards its events to the item subscriber.
   */
  private QuerySubscriber<R> createSubscriber() {
    return new QuerySubscriber<R>() {

      @Override
      public void onResultsAdded(final List<R> results) {
        // Conversion runs on the hapi callback thread; only the bookkeeping and the subscriber
        // notification run inside the posted task.
        final List<DocumentItem> items = itemsFromQueryResults(results);
        TaskScheduler.getInstance().post(
            new Runnable() {
              @Override
              public void run() {
                // Boundary results and paging state are updated before the subscriber hears of the
                // new items.
                updateFirstAndLastResults(results);
                handlePagination(results);
                getSubscriber().onResultsAdded(items);
              }
            });
      }

      @Override
      public void onResultsRemoved(List<R> results) {
        final List<DocumentItem> items = itemsFromQueryResults(results);
        TaskScheduler.getInstance().post(
            new Runnable() {
              @Override
              public void run() {
                getSubscriber().onResultsRemoved(items);
              }
            });
      }

      @Override
      public void onResultsUpdated(final List<R> results) {
        final List<DocumentItem> items = itemsFromQueryResults(results);
        TaskScheduler.getInstance().post(
            new Runnable() {
              @Override
              public void run() {
                // Update the first and last to updated documents.
                updateFirstAndLastResults(results);
                getSubscriber().onResultsUpdated(items);
              }
            });
      }

      @Override
      public void onOriginQueryCompleted() {
        // Cleared before posting, so hasMoreResults already reads false before onEnd is delivered.
        hasMoreResults = false;
        TaskScheduler.getInstance().post(
            new Runnable() {
              @Override
              public void run() {
                getSubscriber().onEnd();
              }
            });
      }

      @Override
      public void onError(final QueryException error) {
        hasMoreResults = false;
        TaskScheduler.getInstance().post(
            new Runnable() {
              @Override
              public void run() {
                getSubscriber().onError(error);
              }
            });
      }
    };
  }
}
