package com.valvavan.skydroid.data;

import com.valvavan.data.MutationResult;
import com.valvavan.data.MutationType;
import com.valvavan.data.QueryStreamManager;
import com.valvavan.data.QuerySupplier;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.functions.Function;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.List;

import valvavan.ValvavanSession;
import valvavan.core.UpException;
import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;

/**
 * Query proxy that wraps the Valvavan {@link QueryStreamManager} class.
 * <p>
 * Provides functionality similar to {@link QueryProxy} but runs the query through a {@link QueryStreamManager}.
 * The subscriber provided by {@link #subscribe(Subscriber, SkydroidValvavan)} will receive pages of results as well as
 * inserted, removed and updated results.
 * </p>
 */
public class ActivityFeedQueryProxy<T, Q extends AbstractQuery<R>, R extends AbstractQueryResult>
    extends QueryProxy<T, R> {

  private static final String TAG = "ActivityFeedQueryProxy";

  /** The current query stream */
  private QueryStreamManager<R> queryStreamManager;

  /** Flag indicating the query stream has completed or the subscription was closed. */
  private boolean hasEnded = false;

  /** Supplies the query to execute */
  private final QuerySupplier<AbstractQuery<R>> querySupplier;

  /**
   * Rejects a null supplier here, so the stream created in subscribe always has a query source.
   */
  public ActivityFeedQueryProxy(QuerySupplier<AbstractQuery<R>> querySupplier,
      QueryResultToItemConverter<T, R> converter) {
    super(converter);
    Preconditions.checkNotNull(querySupplier, "querySupplier");
    this.querySupplier = querySupplier;
  }

  /**
   * Same as the two-argument form, then sets the page size used for the first batch and every
   * later page.
   */
  public ActivityFeedQueryProxy(QuerySupplier<AbstractQuery<R>> querySupplier,
      QueryResultToItemConverter<T, R> converter, int limit) {
    this(querySupplier, converter);
    setLimit(limit);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void subscribe(final Subscriber<T> subscriber, final SkydroidValvavan valvavan) {
    Preconditions.checkNotNull(subscriber, "subscriber");
    Preconditions.checkNotNull(valvavan, "valvavan");

    // Guards the stream field, so a second concurrent subscribe fails instead of creating a second
    // stream.
    synchronized (this) {
      // One stream per proxy: a second subscribe throws until closeSubscription has cleared the
      // stream.
      if (queryStreamManager != null) {
        throw new IllegalStateException("query has been already subscribed");
      }
      setSubscriber(subscriber);
      hasEnded = false;
      // Delegates to the supplier given at construction; updateQuery hands its new supplier
      // straight to the stream and leaves this field unchanged.
      queryStreamManager = new QueryStreamManager<>(valvavan.getSession(), new QuerySupplier<AbstractQuery<R>>() {
        @Override public AbstractQuery<R> get(ValvavanSession session) {
          return querySupplier.get(session);
        }
      }, getLimit());

      // Mutations arrive as raw results and are converted to items before they reach the
      // subscriber.
      queryStreamManager.observeMutations().map(
          new Function<MutationResult<R>, MutationResult<T>>() {
            @Override public MutationResult<T> apply(MutationResult<R> mutation) {
              return new MutationResult<>(mutation.getType(), itemsFromQueryResults(mutation.getItems()));
            }
          }).subscribe(new DisposableSubscriber<MutationResult<T>>() {
        @Override public void onNext(MutationResult<T> mutation) {
          // The subscriber is read on each event, so events after it has been cleared are dropped.
          Subscriber<T> s = getSubscriber();
          if (s != null) {
            // Mutation types other than INSERT, REMOVE and UPDATE are ignored.
            if (MutationType.INSERT.equals(mutation.getType())) {
              s.onResultsInserted(mutation.getItems());
            } else if (MutationType.REMOVE.equals(mutation.getType())) {
              s.onResultsRemoved(mutation.getItems());
            } else if (MutationType.UPDATE.equals(mutation.getType())) {
              s.onResultsUpdated(mutation.getItems());
            }
          }
        }

        @Override public void onError(Throwable throwable) {
          Subscriber<T> s = getSubscriber();
          if (s != null) {
            s.onError(new UpException(throwable));
          }
        }

        @Override public void onComplete() {
        }
      });

      queryStreamManager.getResultsProcessor().map(new Function<List<R>, List<T>>() {
        @Override public List<T> apply(List<R> results) {
          return itemsFromQueryResults(results);
        }
      }).subscribe(new DisposableSubscriber<List<T>>() {
        // Running count across all pages, not the size of the current page.
        int totalResults = 0;

        @Override public void onComplete() {
          // After this, hasMoreResults and loadNextPage report no more data.
          hasEnded = true;
          Subscriber<T> s = getSubscriber();
          if (s != null) {
            s.onEnd();
          }
        }

        @Override public void onError(Throwable throwable) {
          Subscriber<T> s = getSubscriber();
          if (s != null) {
            s.onError(new UpException(throwable));
          }
        }

        @Override public void onNext(List<T> results) {
          totalResults += results.size();
          Subscriber<T> s = getSubscriber();
          if (s != null) {
            // The count only grows, so once the limit is reached this fires again on every later
            // page. With limit 50 and pages of 30 and 25, it fires on the second page with 55. It
            // is sent before that page's onResultsAdded.
            if (hasLimit() && totalResults >= getLimit()) {
              UpLog.debug(TAG, "on limit reached: " + totalResults);
              s.onLimitReached(totalResults);
            }
            s.onResultsAdded(results);
          }
        }
      });

      // Started only after both streams are observed, so the first batch is handled by them.
      queryStreamManager.loadBatch();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onSetLimit(int limit) {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void closeSubscription() {
    // Also marks the query as ended, so loadNextPage and hasMoreResults stop even if the stream
    // never completed.
    super.closeSubscription();
    if (this.queryStreamManager != null) {
      this.queryStreamManager.reset();
      this.queryStreamManager = null;
    }
    hasEnded = true;
  }

  /**
   * @return true until the query stream has completed or the subscription was closed, otherwise false
   */
  @Override
  public boolean hasMoreResults() {
    return !hasEnded;
  }

  /**
   * @return true if a limit has been set and more results are potentially available, false otherwise
   */
  private boolean hasMorePages() {
    return hasLimit() && !hasEnded;
  }

  /**
   * Does nothing without a limit or after the stream ended; otherwise asks for one more page of
   * limit size.
   */
  @Override
  public void loadNextPage() {
    if (hasMorePages()) {
      queryStreamManager.requestMore(getLimit());
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * Uses the ordering of the query stream.
   */
  @Override
  public int compareResults(R r1, R r2) {
    // Needs an open subscription, because the ordering comes from the current stream.
    return queryStreamManager.compare(r1, r2);
  }

  /**
   * Update the query for the streaming query manager, if a subscription is open.
   *
   * @param querySupplier the query to replace the existing query
   * @param retentionAge  passed on to the query stream together with the new query.
   * @param valvavan       the client that will execute the query.
   */
  public void updateQuery(final QuerySupplier<AbstractQuery<R>> querySupplier, long retentionAge,
      SkydroidValvavan valvavan) {
    // Without an open subscription the new query is dropped.
    if (this.queryStreamManager != null) {
      this.queryStreamManager.setQuery(valvavan.getSession(), querySupplier, retentionAge);
    }
  }

  /**
   * No-op, because the stream keeps its own window.
   */
  @Override
  protected void fixQueryWindow(R prev, R next) {
  }
}
