/*
 * Receives callbacks from a native subscription handler and forwards them to a Java loader and
 * subscriber, tagging each with the current subscription. The base constructor creates the native
 * object through createNativeSubscriptionHandler. Loader callbacks report paged loads, ends and
 * errors, while subscriber callbacks report inserted, removed and updated results. A callback
 * turns a native result vector into a list through loadResults only when the matching listener is
 * set.
 */
package com.valvavan.fw.query;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.NativeCallback;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;

public abstract class AbstractSubscriptionHandler<R extends AbstractQueryResult>
{
  private final CppNativePeer peer;

  protected AbstractSubscriptionHandler()
  {
    // Calls an abstract method from the constructor, so overrides must not depend on subclass
    // fields; the subclasses shown have none.
    this.peer = new CppNativePeer(createNativeSubscriptionHandler());
  }

  public final long getNativeHandle()
  {
    return peer.getPointer();
  }

  abstract protected long createNativeSubscriptionHandler();

  private QueryLoader<R> loader;
  private QuerySubscriber<R> subscriber;

  /**
   * Volatile so that a value set by setSubscription is seen by callbacks running on other threads.
   * Callbacks pass whatever it holds at that moment, including null.
   */
  private volatile AbstractSubscription<R> subscription;

  /**
   * The old subscription is cancelled before the new one is opened. Passing null only cancels. The
   * field is replaced before open, and is cleared again if open throws. Setting the current
   * subscription again does nothing.
   */
  public final void setSubscription(AbstractSubscription<R> subscription) {
    AbstractSubscription<R> previousSubscription = this.subscription;
    if (subscription != null && subscription == previousSubscription) {
      return;
    }
    if (previousSubscription != null) {
      // cancel throws unless the previous subscription is still OPENED. If it throws, the field
      // keeps the old subscription and the new one is never opened.
      previousSubscription.cancel();
    }
    this.subscription = subscription;
    if (subscription != null) {
      boolean opened = false;
      try {
        subscription.open();
        opened = true;
      } finally {
        // The previous subscription is already cancelled by now, so a failed open leaves the
        // handler with no subscription. Passing one that is not NEW is an example of such a
        // failure.
        if (!opened) {
          this.subscription = null;
        }
      }
    }
  }

  public final AbstractSubscription<R> getSubscription() {
    return subscription;
  }

  public void setLoader(QueryLoader<R> loader)
  {
    this.loader = loader;
  }

  public void setSubscriber(QuerySubscriber<R> subscriber) {
    this.subscriber = subscriber;
  }

  abstract protected List<R> loadResults(long resultVectorHandle);

  @NativeCallback
  protected final void onResultsLoaded(long resultVectorHandle, int directionId, boolean allLoaded)
  {
    // Each callback copies its listener to a local once, so a concurrent setLoader or
    // setSubscriber cannot swap it between the null check and the call.
    QueryLoader<R> loader = this.loader;
    if (loader != null)
    {
      final List<R> results = loadResults(resultVectorHandle);
      // The native direction id is converted with fromValue before it is handed to the loader.
      final AbstractQuery.ResultDirection direction = AbstractQuery.ResultDirection.fromValue(directionId);
      loader.onResultsLoaded(subscription, results, direction, allLoaded);
    }
  }

  @NativeCallback
  protected final void onEnd(int directionValue) {
    QueryLoader<R> loader = this.loader;
    if (loader != null) {
      AbstractQuery.ResultDirection direction = AbstractQuery.ResultDirection.fromValue(directionValue);
      loader.onEnd(subscription, direction);
    }
  }

  @NativeCallback
  protected final void onError(UpError error) {
    QueryLoader<R> loader = this.loader;
    if (loader != null) {
      loader.onError(subscription, error);
    }
  }

  @NativeCallback
  protected final void onResultsInserted(long resultVectorHandle)
  {
    QuerySubscriber<R> subscriber = this.subscriber;
    UpLog.logWarn("***** on results inserted: qs:" + subscriber);
    if (subscriber != null)
    {
      final List<R> results = loadResults(resultVectorHandle);
      UpLog.logWarn("***** on results inserted: " + results);
      subscriber.onResultsInserted(subscription, results);
    }
  }

  @NativeCallback
  protected final void onResultsRemoved(long resultVectorHandle)
  {
    QuerySubscriber<R> subscriber = this.subscriber;
    UpLog.logWarn("***** on results removed: qs:" + subscriber);
    if (subscriber != null)
    {
      final List<R> results = loadResults(resultVectorHandle);
      UpLog.logWarn("***** on results removed: " + results);
      subscriber.onResultsRemoved(subscription, results);
    }
  }

  @NativeCallback
  protected final void onResultsUpdated(long resultVectorHandle)
  {
    QuerySubscriber<R> subscriber = this.subscriber;
    if (subscriber != null)
    {
      final List<R> results = loadResults(resultVectorHandle);
      subscriber.onResultsUpdated(subscription, results);
    }
  }
}
