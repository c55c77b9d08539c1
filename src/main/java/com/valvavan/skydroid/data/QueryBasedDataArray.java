package com.valvavan.skydroid.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;

import io.reactivex.functions.Action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import valvavan.core.UpException;

/**
 * Array whose items (T) come from a live query over raw results (R). Updates arrive on the query's
 * thread, are post-processed there, and are applied to the children on the UI thread while the
 * delivering thread waits.
 */
public abstract class QueryBasedDataArray<R, T> extends AbstractDataArray<T> {
  private static final String TAG = "QueryBasedDataArray";

  private final QueryProxy<T, ? extends R> queryProxy;
  private final DataController dataController;
  private QueryProxy.Subscriber<T> subscriber;
  // Default is a pass through
  private PostProcessor<T> postProcessor = new IdentityPostProcessor<>();
  /**
   * Set by the public closeSubscription(), which always passes true. Once set, subscribe() no
   * longer resubscribes and hasMoreResults() reports false.
   */
  private boolean closedForever = false;
  /**
   * Replaced on every UI hop. Callers are expected to deliver one event at a time, since each call
   * overwrites this shared latch.
   */
  private CountDownLatch latch;
  /**
   * Volatile because the UI thread clears it while the delivering thread reads it.
   */
  private volatile boolean isNecessaryToLock;

  protected QueryBasedDataArray(@NonNull QueryProxy<T, ? extends R> queryProxy) {
    Preconditions.checkNotNull(queryProxy, "queryProxy");

    this.queryProxy = queryProxy;
    this.dataController = new QueryController(queryProxy);
  }

  @Override
  public void subscribe(OnDataChangedListener onDataChangedListener) {
    super.subscribe(onDataChangedListener);
    subscribeToQuery();
  }

  @Override
  public void closeSubscription() {
    super.closeSubscription();
    closeSubscription(true);
  }

  @Override
  public DataController getDataController() {
    return dataController;
  }

  @Nullable
  protected QueryProxy.Subscriber<T> getSubscriber() {
    return subscriber;
  }

  @Override
  public void setSubscriptionLimit(int limit) {
    queryProxy.setLimit(limit);
  }

  @Override
  public boolean hasMoreResults() {
    return queryProxy.hasMoreResults() && !closedForever;
  }

  private void closeSubscription(boolean closeForever) {
    queryProxy.closeSubscription();
    subscriber = null;
    closedForever = closeForever;
  }

  private void subscribeToQuery() {
    ThreadChecker.assertOnMainThread();

    if (subscriber != null) {
      UpLog.debug(TAG,
                  "Subscription already active ignoring subscribe() " +
                  getCategoryGroup() + " - " + getDebugName());
      return;
    }

    if (subscriber == null) {
      // After a permanent close, subscribe() only registers the listener and never restarts the
      // query.
      if (closedForever) {
        return;
      }
      subscriber = createSubscriber();
    }

    // Load extra client data and (re)subscribe
    new SkydroidAsyncTask<Void, Void, SkydroidValvavan>() {
      @Override
      protected SkydroidValvavan doInBackgroundWithValvavan(SkydroidValvavan upx, Void... none) {
        // A failure here is only logged, so the query is still subscribed without the extra data.
        try {
          loadExtraData(upx);
        } catch (Exception e) {
          UpLog.warn(TAG, "loadExtraData failed", e);
        }
        return upx;
      }

      @Override
      protected void onError(Exception e) {
        // Reads the field at callback time. If the subscription was closed meanwhile, the error is
        // dropped.
        QueryProxy.Subscriber<T> s = subscriber;
        if (s != null) {
          s.onError(new UpException(e));
        }
      }

      @Override
      protected void onSuccess(SkydroidValvavan upx) {
        UpLog.debug(TAG,
                    "Subscribing query for " +
                    getCategoryGroup() + " - " + getDebugName());

        // The subscription may have been closed while the background task ran. In that case the
        // query is not subscribed.
        if(subscriber != null && queryProxy != null) {
          queryProxy.subscribe(subscriber, upx);
        }
      }
    }.executeOnExecutor(SkydroidExecutors.getTaskExecutor());
  }

  /**
   * Post-processor to optionally apply to the data returned by this provider.
   */
  public final void setPostProcessor(PostProcessor<T> postProcessor) {
    this.postProcessor = postProcessor;
  }

  public final QueryProxy<T, ? extends R> queryProxy() {
    return queryProxy;
  }

  public final PostProcessor<T> getPostProcessor() {
    return postProcessor;
  }

  /**
   * @return comparator of the underlying query
   */
  protected final Comparator<? extends R> getQueryComparator() {
    return queryProxy.getComparator();
  }

  protected void loadExtraData(SkydroidValvavan upx) {
  }

  /**
   * Merges the two lists in the order given by getResultsComparator().
   * Used by onResultsAdded and onResultsInserted when supportsIncrementalUpdates() is true,
   * and by onResultsUpdatedInternal.
   * Can be overwritten if necessary though.
   */
  protected List<T> mergeNewResults(List<? extends T> oldResults, List<? extends T> newResults) {

    // Both inputs must already be sorted by getResultsComparator(). Items that compare equal and
    // are equals() keep only the new one. Items that compare equal but differ keep both, old
    // first. Example: old [1,3,5], new [2,3] gives [1,2,3(new),5]. If either list is empty, the
    // result is a copy of the other.
    List<T> result = new ArrayList<>(oldResults.size() + newResults.size());
    Iterator<? extends T> oldResultsIt = oldResults.iterator();
    Iterator<? extends T> newResultsIt = newResults.iterator();
    Comparator<T> comparator = getResultsComparator();

    if (oldResultsIt.hasNext() && newResultsIt.hasNext()) {
      T nextOld = oldResultsIt.next();

      T nextNew = newResultsIt.next();
      while (true) {
        int cmp = comparator.compare(nextOld, nextNew);
        if (cmp < 0) {
          result.add(nextOld);
          if (oldResultsIt.hasNext()) {
            nextOld = oldResultsIt.next();
          } else {
            // Old side ran out, so the pending new item is emitted here and the rest of new is
            // appended below.
            result.add(nextNew);
            break;
          }
        } else if (cmp > 0) {
          result.add(nextNew);
          if (newResultsIt.hasNext()) {
            nextNew = newResultsIt.next();
          } else {
            // New side ran out, so the pending old item is emitted here and the rest of old is
            // appended below.
            result.add(nextOld);
            break;
          }
        } else if (nextOld.equals(nextNew)) {
          // same items
          result.add(nextNew);
          if (!newResultsIt.hasNext()) {
            break;
          }
          nextNew = newResultsIt.next();
          if (!oldResultsIt.hasNext()) {
            result.add(nextNew);
            break;
          }
          nextOld = oldResultsIt.next();
        } else {
          // different items
          result.add(nextOld);
          result.add(nextNew);
          if (!newResultsIt.hasNext()) {
            break;
          }
          nextNew = newResultsIt.next();
          if (!oldResultsIt.hasNext()) {
            result.add(nextNew);
            break;
          }
          nextOld = oldResultsIt.next();
        }
      }
    }
    while (oldResultsIt.hasNext()) {
      result.add(oldResultsIt.next());
    }
    while (newResultsIt.hasNext()) {
      result.add(newResultsIt.next());
    }

    return result;
  }

  /**
   * Removes all the models passed in from a copy of the current children.
   * @return the cleaned up list of the current items with the results removed
   */
  protected List<T> removeChildren(List<T> currentChildren, List<T> resultsToRemove) {
    // Works on a copy so the live children list is never mutated. removeAll() uses equals() and
    // drops every matching occurrence.
    List<T> currentChildrenCopy = Lists.newArrayList(currentChildren);
    currentChildrenCopy.removeAll(resultsToRemove);
    return currentChildrenCopy;
  }

  /**
   * Blocks the current thread until the operation on the UI thread is done.
   */
  private void lockThread() {
    // An interrupt does not end the wait early; the interrupt status is restored once the UI
    // operation has finished.
    CountDownLatch current = latch;
    boolean interrupted = false;
    while (true) {
      try {
        current.await();
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Puts the current thread to wait until the operation is done on the UI thread.
   * Used for the added, inserted, removed, updated, error and end operations.
   * Holding the thread keeps sequential updates in the right order.
   */
  private void performOnUiThreadAndContinueCurrentThread(@NonNull final Action operation) {
    // The latch and flag are set before posting, so the runnable always has a latch to count down.
    latch = new CountDownLatch(1);
    isNecessaryToLock = true;
    UiThreadHelper.getInstance().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          operation.run();
        } catch (Exception ignored) {
          UpLog.warn(TAG, "performOnUiThreadAndContinueCurrentThread", ignored);
        } finally {
          // Runs in finally so the waiting thread is released even when the operation throws. Such
          // exceptions are logged and never reach the caller.
          isNecessaryToLock = false;
          latch.countDown();
        }
      }
    });
    // Skips waiting when the operation has already completed before this check.
    if (isNecessaryToLock) {
      lockThread();
    }
  }

  /**
   * Creates a new subscriber that applies each type of query update to the children
   * on the UI thread and notifies the listeners.
   */
  protected final QueryProxy.Subscriber<T> createSubscriber() {
    return new QueryProxy.Subscriber<T>() {
      @Override
      public void onResultsAdded(final List<T> result) {
        if (result != null) {
          UpLog.debug(TAG,
                      "onResultsAdded " +
                      getCategoryGroup() + " - " + getDebugName() +
                      " - " + result.size() + ": " +
                      "result hash: " + result.hashCode());
          final List<T> resultChildren;
          // Merging only makes sense once children exist. Otherwise the batch becomes the whole
          // child list.
          if (supportsIncrementalUpdates() && hasLoadedChildren()) {
            // Incremental update - merge into the current children
            List<T> merged = mergeNewResults(getChildren(), result);
            resultChildren = postProcessor.postProcess(merged);
          } else {
            resultChildren = postProcessor.postProcess(result);
          }

          performOnUiThreadAndContinueCurrentThread(new Action() {
            public void run() {
              // Children are replaced before listeners are notified, so callbacks see the new
              // contents.
              setChildren(resultChildren);
              callOnAdded(result);
              onResultsAddedSuccess(result);
            }
          });
        }
      }

      @Override
      public void onResultsInserted(final List<T> result) {
        if (result != null) {
          UpLog.debug(TAG,
                      "onResultsInserted " +
                      getCategoryGroup() + " - " + getDebugName() +
                      " - " + result.size() + ": " +
                      "result hash: " + result.hashCode());
          final List<T> resultChildren;
          if (supportsIncrementalUpdates() && hasLoadedChildren()) {
            // Incremental update - merge into the current children
            List<T> merged = mergeNewResults(getChildren(), result);
            resultChildren = postProcessor.postProcess(merged);
          } else {
            resultChildren = postProcessor.postProcess(result);
          }

          performOnUiThreadAndContinueCurrentThread(new Action() {
            public void run() {
              setChildren(resultChildren);
              callOnInserted(result);
              onResultsInsertedSuccess(result);
            }
          });
        }
      }

      @Override
      public void onResultsRemoved(final List<T> result) {
        // Unlike added/inserted, a null list is not tolerated here.
        UpLog.debug(TAG,
                    "onResultsRemoved " +
                    getCategoryGroup() +
                    " - " + getDebugName() + " - " + result.size());
        final List<T> resultChildren;
        List<T> currentChildren = getChildren();
        List<T> removed = removeChildren(currentChildren, result);
        // The default removeChildren() never returns null. The check only matters for overrides.
        if (removed != null) {
          resultChildren = postProcessor.postProcess(removed);

          performOnUiThreadAndContinueCurrentThread(new Action() {
            public void run() {
              setChildren(resultChildren);
              callOnRemoved(result);
            }
          });
        }
      }

      @Override
      public void onResultsUpdated(final List<T> updatedResults) {
        UpLog.debug(TAG,
                    "onResultsUpdated " +
                    getCategoryGroup() +
                    " - " + getDebugName() + " - " + updatedResults.size());
        if (!updatedResults.isEmpty() && isUpdateRelevant(updatedResults)) {
          // Pass updated results downstream if there was impact to the contents.
          final List<T> updatedList = onResultsUpdatedInternal(updatedResults);
          // Identity check: an override returning the current children list unchanged suppresses
          // the update.
          if (updatedList != getChildren()) {
            final List<T> resultChildren = postProcessor.postProcess(updatedList);

            performOnUiThreadAndContinueCurrentThread(new Action() {
              public void run() {
                setChildren(resultChildren);
                callOnUpdated(updatedResults);
              }});
          }
        }
      }

      @Override
      public void onLimitReached(int limit) {
        QueryBasedDataArray.this.onLimit(limit);
      }

      @Override
      public void onEnd() {
        UpLog.debug(TAG,
            "onOriginQueryCompleted " +
                getCategoryGroup() + " - " + getDebugName());

        // Captured on the delivering thread before the hop. If nothing was ever loaded, an empty
        // post-processed list is set and callOnAdded(null) tells listeners the query finished
        // empty.
        final boolean originalGetChildrenHadData = hasLoadedChildren();
        final List<T> resultChildren =
            originalGetChildrenHadData
                ? null
                : postProcessor.postProcess(Collections.<T>emptyList());

        performOnUiThreadAndContinueCurrentThread(new Action() {
          public void run() {
            if (!originalGetChildrenHadData) {
              setChildren(resultChildren);
              callOnAdded(null);
            }
            QueryBasedDataArray.this.onEnd();
          }
        });
      }

      @Override
      public void onError(final UpException error) {
        UpLog.error(TAG, "onError " +
                         getCategoryGroup() +
                         " - " + getDebugName(), error);

        performOnUiThreadAndContinueCurrentThread(new Action() {
          @Override
          public void run() {
            QueryBasedDataArray.this.onError(error);
            callOnError(error);
          }
        });
      }
    };
  }

  /**
   * Override to tell whether an update is relevant to this data array.
   * If the method returns true, the onResultsUpdatedInternal() method is called
   * with the updated values.
   * Returns 'true' by default if not overridden.
   */

  protected boolean isUpdateRelevant(List<T> updatedResults) {
    return true;
  }

  /**
   * Applies the updated results to the current children: removes them and merges
   * them back in order.
   * @return the new list of children
   */
  protected List<T> onResultsUpdatedInternal(List<T> updatedResults) {
    // Removing first and then merging moves each updated item to the position its new values sort
    // to. Example: children [a1,b2,c3], update b→b5 gives [a1,c3,b5].
    return mergeNewResults(removeChildren(getChildren(), updatedResults), updatedResults);
  }

  /**
   * Called when the query reports its end.
   */
  protected void onEnd() {};

  /**
   * Called when the query subscription encounters an error.
   */
  protected void onError(UpException error) {};

  /**
   * Called when the limit set by setSubscriptionLimit is reached.
   */
  protected void onLimit(int limit) {};

  /**
   * Called when onResultsAdded() has been called.
   */
  protected void onResultsAddedSuccess(List<T> resultsAdded) {};

  /**
   * Called when onResultsInserted() has been called.
   */
  protected void onResultsInsertedSuccess(List<T> resultsInserted) {};

  @Override
  protected boolean supportsIncrementalUpdates() {
    return true;
  }
}
