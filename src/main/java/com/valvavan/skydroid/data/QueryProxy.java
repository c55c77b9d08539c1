package com.valvavan.skydroid.data;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.util.Preconditions;
import com.valvavan.util.ThreadChecker;

import java.util.Comparator;
import java.util.List;

import valvavan.core.UpException;

/**
 * A QueryProxy transforms raw query results (R) into data array items (T)
 * and delivers them to a Subscriber.
 */
public abstract class QueryProxy<T, R> {
  /**
   * Only used once pagination is enabled through paginate() or setPageSizeHint().
   */
  private static final int DEFAULT_PAGE_SIZE_HINT = 500;

  private QueryResultToItemConverter<T, R> converter;

  /**
   * Volatile because it is set and cleared from different threads.
   */
  private volatile Subscriber<T> subscriber;
  private Filter<T> filter = new NoFilter<>();
  /**
   * first and last are only tracked while paginating.
   */
  private R first; // first result of the paginated window
  private R last; // last result of the paginated window
  private int pageSizeHint = DEFAULT_PAGE_SIZE_HINT;
  private int currentPageItemsCount = 0;
  private volatile boolean paginate = false;

  /**
   * Integer.MAX_VALUE means no limit.
   */
  private int limit = Integer.MAX_VALUE;

  private final Comparator<R> resultComparator = new Comparator<R>() {
    @Override
    public int compare(R r1, R r2) {
      return compareResults(r1, r2);
    }
  };

  /**
   * Subscriber implements the method the QueryProxy needs to handle query events.
   */
  public interface Subscriber<T> {

    /**
     * Called when results were added to the query result set.
     * @param result Added results
     */
    void onResultsAdded(List<T> result);

    /**
     * Called when results were inserted into the query result set.
     * @param result Inserted results
     */
    void onResultsInserted(List<T> result);

    /**
     * Called when results were removed from the query result set.
     * @param result Removed results
     */
    void onResultsRemoved(List<T> result);

    /**
     * Called when results were modified in the query result set.
     * @param updatedResults Modified results
     */
    void onResultsUpdated(List<T> updatedResults);

    /**
     * Called when the query returns an error.
     * @param error the query error
     */
    void onError(UpException error);

    /**
     * Called when the item limit is reached.
     * @param limit Item limit
     */
    void onLimitReached(int limit);

    /**
     * Called when the subscription to the query is done.
     */
    void onEnd();
  }

  public QueryProxy(QueryResultToItemConverter<T, R> converter) {
    Preconditions.checkNotNull(converter);
    this.converter = converter;
  }

  /**
   * Set filter to apply when building the item list.
   * This filter is applied after results are retrieved from the raw-queries.
   * @param f The Filter
   */
  public final void filter(Filter<T> f) {
    ThreadChecker.assertOnMainThread();
    Preconditions.checkNotNull(f);
    this.filter = f;
  }

  /**
   * Sets the subscriber that receives the query results.
   */
  protected final void setSubscriber(Subscriber<T> s) {
    Preconditions.checkNotNull(s);
    this.subscriber = s;
  }

  /**
   * Derived classes should override to close the raw query subscription.
   */
  protected void closeSubscription() {
    // Subclasses overriding this should still clear the subscriber, so no further events are
    // delivered to it.
    this.subscriber = null;
  }

  protected final Subscriber<T> getSubscriber() {
    return subscriber;
  }

  /**
   * Derived classes should implement to establish the raw subscription to the query.
   */
  public abstract void subscribe(Subscriber<T> subscriber, SkydroidValvavan upx);

  /**
   * Apply a limit on the number of items delivered.
   *
   * @param n Maximum number of items to return.
   */
  protected final void setLimit(int n) {
    limit = n;
    // The limit is stored before the hook runs, so getLimit() already returns n inside
    // onSetLimit().
    onSetLimit(n);
  }

  protected final boolean hasLimit() {
    // Both negative values and Integer.MAX_VALUE count as unlimited.
    return (limit >= 0 && limit < Integer.MAX_VALUE);
  }

  /**
   * @return limit being applied
   */
  public final int getLimit() {
    return limit;
  }

  public final void paginate() {
    paginate = true;
  }

  protected final boolean isPaginate() {
    return paginate;
  }

  protected final int getPageSizeHint() {
    return pageSizeHint;
  }

  /**
   * Enables pagination and set the page size hint
   * @param n the page size hint
   */
  public final void setPageSizeHint(int n) {
    // Setting a hint always turns pagination on. A hint of zero or less fixes the window on every
    // batch.
    paginate();
    pageSizeHint = n;
  }


  /**
   * Compare query results to each other.
   *
   * @return negative if r1 is less than r2, 0 if they are the same, positive if r1 is bigger
   *          than r2, according to the underlying order.
   */
  public abstract int compareResults(R r1, R r2);

  /**
   * See if there are more results that can be delivered by requesting the next page.
   * @return true if more results can be delivered.
   */
  public abstract boolean hasMoreResults();

  /**
   * Load the next page of results.
   * The proxy should call the getSubscriber().on*() methods once to deliver the next page of
   * results.
   */
  public abstract void loadNextPage();

  /**
   * Return a Comparator to sort query results according to the underlying query.
   */
  public final Comparator<R> getComparator() {
    return resultComparator;
  }

  protected void onSetLimit(int n) {
  }

  /**
   * Returns the converter that turns query results (R) into items (T).
   */
  public final QueryResultToItemConverter<T, R> getConveter() {
    return converter;
  }

  /**
   * Keeps track of the first and last query results while paginating; they bound
   * the query window fixed by fixWindow().
   */
  protected final void updateFirstAndLastResults(List<R> queryResults) {
    if (queryResults.size() > 0 && paginate) {
      R queryResultOfFirstItem = queryResults.get(0);
      // first is taken from the first batch, and moved when a batch starts with a result that
      // compares equal to it or sorts before it.
      if (first == null || compareResults(queryResultOfFirstItem, first) <= 0) {
        first = queryResultOfFirstItem;
      }
      R queryResultOfLastItem = queryResults.get(queryResults.size()-1);
      // Same rule for last, moved when the last result of the batch compares equal or sorts after it.
      if (last == null || compareResults(last, queryResultOfLastItem) <= 0) {
        last = queryResultOfLastItem;
      }
    }
  }

  protected void handlePagination(List<R> queryResults) {
    if (paginate) {
      // Counts across batches. Example: with a hint of 500, batches of 300 and 250 reach 550, fix
      // the window, and reset to 0, so the extra 50 are not carried over.
      currentPageItemsCount += queryResults.size();
      if (currentPageItemsCount >= pageSizeHint) {
        fixWindow();
        currentPageItemsCount = 0;
      }
    }
  }

  private void fixWindow() {
    // Nothing is fixed until at least one paginated batch has set both bounds, yet the counter is
    // still reset.
    if (first != null && last != null) {
      fixQueryWindow(first, last);
    }
  }

  /**
   * Called via {@link #handlePagination} once a page is complete, to fix the
   * query window between the first and last results.
   */
  protected abstract void fixQueryWindow(R first, R last);

  /**
   * Convert query results into items and apply optional filter.
   */
  protected final List<T> itemsFromQueryResults(List<R> queryResults) {
    List<T> items = Lists.newArrayList();

    for (R gr: queryResults) {
      // A null item from the converter drops that result. The filter only sees non-null items, and
      // input order is kept.
      T item = converter.itemFromQueryResult(gr);
      if (item != null && filter.include(item)) {
        items.add(item);
      }
    }

    return items;
  }
}
