/*
 * Adapts a query, built from a builder against the client's session, to the QueryProxy subscriber
 * model, loading forward page by page up to a limit. subscribe builds the query, registers one
 * inner LoaderSubscriber for both paging and live changes, and starts the first load; each loaded
 * page is converted to items and handed on, and the next page is requested while the loader can
 * load more and the limit is not reached. closeSubscription cancels loading and clears the query,
 * after which subscribe may build a new one. The query, flags and loaded count are shared between
 * callers and loader callbacks, hence the volatile fields and synchronized blocks.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;

public class CppQueryProxy<T, Q extends AbstractQuery<R>, R extends AbstractQueryResult>
    extends
      QueryProxy<T, R> {
  private static final String TAG = CppQueryProxy.class.getSimpleName();

  /**
   * Page size used when pagination is off; getActualPageSize still caps it at the current limit.
   */
  private final int CPP_DEFAULT_PAGE_SIZE_HINT = 500;


  private final AbstractQuery.AbstractQueryBuilder<Q, R> queryBuilder;
  /**
   * Non-null only between subscribe and closeSubscription; volatile so compareResults can read it
   * without taking the lock.
   */
  private volatile AbstractQuery<R> query;
  /**
   * Shared across all proxies so each LoaderSubscriber gets a distinct id for the debug logs.
   */
  private static final AtomicInteger idCounter = new AtomicInteger();
  private CppQueryProxy<T, Q, R>.LoaderSubscriber loaderSubscriber;


  // Query permanent states
  private volatile boolean shouldLoadMore = true;
  /**
   * Set by onEnd or closeSubscription; hasMoreResults reports its negation.
   */
  private volatile boolean hasEnded = false;

  // marks the dacs count of vendor client that have been loaded from cpp.
  private volatile int totalDocsLoadedCount = 0;


  public CppQueryProxy(AbstractQuery.AbstractQueryBuilder<Q, R> queryBuilder,
      QueryResultToItemConverter<T, R> resultToItemConverter) {
    super(resultToItemConverter);
    Preconditions.checkNotNull(queryBuilder, "queryBuilder");
    this.queryBuilder = queryBuilder;
  }

  public final AbstractQuery.AbstractQueryBuilder<Q, R> getQueryBuilder() {
    return queryBuilder;
  }

  @Override
  public void subscribe(Subscriber<T> subscriber, SkydroidValvavan vendorClient) {
    Preconditions.checkNotNull(subscriber, "subscriber");
    Preconditions.checkNotNull(vendorClient, "valvavan");
    AbstractQuery<R> queryLocal;
    synchronized (this) {
      // Only one live query per proxy: subscribing again without closing first throws.
      if (this.query != null) {
        throw new IllegalStateException("query has been already subscribed");
      }
      // Resetting the paging state lets a proxy closed earlier start over from zero loaded
      // results.
      shouldLoadMore = true;
      hasEnded = false;
      totalDocsLoadedCount = 0;
      setSubscriber(subscriber);
      this.query = queryBuilder.build(vendorClient.getSession());
      queryLocal = this.query;
    }
    // queryLocal is used after the lock because another thread may clear query once the block
    // exits.
    loaderSubscriber = new LoaderSubscriber();
    queryLocal.subscribe(loaderSubscriber);
    // Requests the first page; later pages are requested from onResultsLoaded or onSetLimit.
    queryLocal.load(loaderSubscriber, AbstractQuery.ResultDirection.FORWARD, getActualPageSize());
  }

  @Override
  public void closeSubscription() {
    super.closeSubscription();
    synchronized (this) {
      if (query != null) {
        // Cancelling and clearing query allows a fresh subscribe; hasEnded makes hasMoreResults
        // false and stops onSetLimit from loading more.
        query.getLoaderController().cancel();
        query = null;
        hasEnded = true;
      }
    }

  }


  @Override
  protected void onSetLimit(int newLimit) {
    // Only a limit above the loaded count reopens paging, e.g. 500 loaded and a new limit of 800
    // loads another page; a lower or equal limit does nothing.
    if (newLimit > totalDocsLoadedCount && !hasEnded) {
      shouldLoadMore = true;
      loadNextPage();
    }
  }

  @Override
  public boolean hasMoreResults() {
    return !hasEnded;
  }

  private final int getActualPageSize() {
    // E.g. pagination on with hint 100 and limit 50 gives 50; pagination off with limit 1000 gives
    // 500. The cap uses the whole limit, not what remains of it.
    int pageHint = isPaginate() ? getPageSizeHint() : CPP_DEFAULT_PAGE_SIZE_HINT;
    int limit = getLimit();
    return pageHint > limit ? limit : pageHint;
  }

  @Override
  public void loadNextPage() {
    synchronized (this) {
      // Does nothing when not subscribed.
      if (query != null) {
        UpLog.debug(TAG, "****** id:" + (loaderSubscriber != null ? loaderSubscriber.id : -999)
            + ":" + query + " loading more " + getActualPageSize() + ", totalLoaded: "
            + totalDocsLoadedCount + ", limit: " + getLimit());
        query.getLoaderController().loadMoreLimited(AbstractQuery.ResultDirection.FORWARD,
            getActualPageSize());
      }
    }
  }


  @Override
  public int compareResults(R lhs, R rhs) {
    AbstractQuery<R> localQuery = this.query;
    // Reads query once, since it may be cleared concurrently; with no query all results compare as
    // equal.
    return localQuery != null ? localQuery.compareResults(lhs, rhs) : 0;
  }


  @Override
  protected void fixQueryWindow(R oldResult, R newResult) {
    synchronized (this) {
      if (query != null) {
        // Hands the replacement to the live subscription so its window refers to the new result;
        // ignored when not subscribed.
        query.getSubscriptionController().replaceResult(oldResult, newResult);
      }
    }
  }


  /**
   * Formats class, size and index:value pairs for logging; a null list yields "List: null". Every
   * element, including the first, is preceded by ", ".
   */
  public static String listToString(List<?> list) {
    StringBuilder sb = new StringBuilder("List: ");
    if (list != null) {
      sb.append("class: ").append(list.getClass().getSimpleName());
      sb.append(" size:").append(list.size()).append("[");
      for (int i = 0; i < list.size(); i++) {
        sb.append(", ").append(i).append(":").append(list.get(i));
      }
      sb.append("]");
    } else {
      sb.append("null");
    }

    return sb.toString();
  }
  /**
   * Same format as listToString but numbers elements in the collection's iteration order.
   */
  public static String collectionToString(Collection<?> collection) {
    StringBuilder sb = new StringBuilder("Collection: ");
    if (collection != null) {
      sb.append("class: ").append(collection.getClass().getSimpleName());
      sb.append(" size:").append(collection.size()).append("[");
      int i = 0;
      for (Object object : collection) {
        sb.append(", ").append(i++).append(":").append(object);
      }
      sb.append("]");
    } else {
      sb.append("null");
    }

    return sb.toString();
  }


  private class LoaderSubscriber implements QueryLoader<R>, QuerySubscriber<R> {
    /**
     * Taken at construction, so each subscriber keeps one id for all its log lines.
     */
    private final int id = idCounter.incrementAndGet();

    private LoaderSubscriber() {
      UpLog.debug(TAG,
          "****** id:" + id + " Subscriber created for query: " + String.valueOf(query)
              + ", queryBuilder:" + String.valueOf(queryBuilder));
    }

    @Override
    public void onResultsLoaded(LoaderController<R> loaderController, List<R> queryResults,
        AbstractQuery.ResultDirection resultDirection, boolean canLoadMore) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }

      // Accumulates across every loaded page; both the limit check below and onSetLimit compare
      // against it.
      totalDocsLoadedCount += queryResults.size();

      // E.g. limit 500 with pages of 300 and 300: after the second page the count is 600, so
      // automatic paging stops.
      if (totalDocsLoadedCount >= getLimit()) {
        UpLog.debug(TAG, "****** id:" + id + " limit reached: " + getLimit());
        shouldLoadMore = false;
      }

      List<T> dataItems = itemsFromQueryResults(queryResults);
      updateFirstAndLastResults(queryResults);
      handlePagination(queryResults);
      // Items are delivered before the next page is requested.
      subscriber.onResultsAdded(dataItems);
      // Continues only if the loader can load more, the limit is not reached, and the query has
      // not ended.
      if (canLoadMore && shouldLoadMore && hasMoreResults()) {
        loaderController.loadMoreLimited(resultDirection, getActualPageSize());
      }

      // Runs after every loaded page once the limit is hit, passing the running total.
      if (!shouldLoadMore) {
        UpLog.logDebug("***** id: " + id + " on limit reached: " + totalDocsLoadedCount);
        subscriber.onLimitReached(totalDocsLoadedCount);
      }
    }

    @Override
    public void onEnd(LoaderController<R> loaderController,
        AbstractQuery.ResultDirection resultDirection) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }
      // Marked ended before notifying, so hasMoreResults is already false when the subscriber
      // reacts.
      hasEnded = true;
      subscriber.onEnd();
    }

    @Override
    public void onError(LoaderController<R> loaderController, UpError e) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }
      subscriber.onError(e);
    }

    @Override
    public void onResultsInserted(SubscriptionController<R> subscriptionController,
        List<R> queryResults) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }

      // Inserted results also update the first and last results and pagination; removals below do
      // neither, and updates only refresh first and last.
      List<T> dataItems = itemsFromQueryResults(queryResults);
      updateFirstAndLastResults(queryResults);
      handlePagination(queryResults);
      subscriber.onResultsInserted(dataItems);
    }

    @Override
    public void onResultsRemoved(SubscriptionController<R> subscriptionController,
        List<R> queryResults) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }
      List<T> dataItems = itemsFromQueryResults(queryResults);
      subscriber.onResultsRemoved(dataItems);
    }

    @Override
    public void onResultsUpdated(SubscriptionController<R> subscriptionController,
        List<R> queryResults) {
      Subscriber<T> subscriber = getSubscriber();
      if (subscriber == null) {
        return;
      }
      List<T> dataItems = itemsFromQueryResults(queryResults);
      updateFirstAndLastResults(queryResults);
      subscriber.onResultsUpdated(dataItems);
    }

  }

}
