/*
 * Wraps a native query subscription in a Java lifecycle and in window controls. A subscription
 * moves from NEW to OPENED through open and from OPENED to CLOSED through cancel, and it never
 * moves back. Both steps, like the load-more requests, hold lock while they check state and call
 * native code. Window operations read or replace the floor and ceiling results kept on the native
 * side, and createResult turns each raw handle into a result object. Subclasses supply every
 * native call and the result type.
 */
package com.valvavan.fw.query;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;

public abstract class AbstractSubscription<R extends AbstractQueryResult> implements QueryLoader.LoaderController<R>, QuerySubscriber.SubscriptionController<R>
{
  private static final String TAG = "AbstractSubscription";

  /**
   * Static, so one background thread serves every subscription, and loadMoreLimited requests from
   * all instances run one at a time in the order they were queued.
   */
  private static Executor executor = Executors.newSingleThreadExecutor();

  private enum State {
    NEW,
    OPENED,
    CLOSED
  }

  /**
   * Written only while lock is held, and read by each lifecycle and load-more check.
   */
  private State state = State.NEW;

  private Object lock = new Object();

  private final CppNativePeer peer;

  public AbstractSubscription(long nativeHandle)
  {
    // The peer holds the native handle that getNativeHandle passes to each native call.
    this.peer = new CppNativePeer(nativeHandle, this);
  }

  public final long getNativeHandle()
  {
    return peer.getPointer();
  }

  public final void open()
  {
    synchronized (lock) {
      if (!State.NEW.equals(state))
      {
        throw new IllegalStateException("Cannot open already opened or closed subscription: " + state);
      }

      // State is set only after nOpenCore returns, so if it throws the subscription stays NEW and
      // open can be called again.
      nOpenCore(getNativeHandle());

      state = State.OPENED;
    }
  }

  @Override
  public final void cancel() {
    synchronized (lock) {
      if (!State.OPENED.equals(state))
      {
        throw new IllegalStateException("Cannot close not opened subscription: " + state);
      }

      nCloseCore(getNativeHandle());

      state = State.CLOSED;
    }
  }

  @Override
  public final void loadMoreLimited(final AbstractQuery.ResultDirection direction, final int maxResults) {
    Preconditions.checkNotNull(direction, "direction");

    // Returns at once. The state is checked when the task runs, not when it is queued, so a
    // subscription cancelled in between fails on the executor thread rather than in the caller.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        synchronized (lock) {
          if (!State.OPENED.equals(state))
          {
            throw new IllegalStateException("Cannot load more in closed subscription: " + state);
          }

          nLoadMoreCore(getNativeHandle(), direction.getValue(), maxResults);
        }
      }
    });
  }

  @Override
  public final void loadMore(AbstractQuery.ResultDirection direction) {
    Preconditions.checkNotNull(direction, "direction");

    synchronized (lock) {
      if (!State.OPENED.equals(state))
      {
        throw new IllegalStateException("Cannot load more in closed subscription: " + state);
      }

      // Integer.MAX_VALUE leaves the count unbounded, and unlike loadMoreLimited this call runs on
      // the caller's thread.
      nLoadMoreCore(getNativeHandle(), direction.getValue(), Integer.MAX_VALUE);
    }
  }

  @Override
  public final void replaceResult(R requiredResult, R optionalResult) {
    Preconditions.checkNotNull(requiredResult, "floor");
    Preconditions.checkNotNull(optionalResult, "ceiling");

    nSetWindowCore(getNativeHandle(), requiredResult.getNativeHandle(), optionalResult.getNativeHandle());
  }

  public final R windowFloor() {
    return createResult(nGetWindowFloor(getNativeHandle()));
  }

  public final R windowCeiling() {
    return createResult(nGetWindowCeiling(getNativeHandle()));
  }

  abstract protected R createResult(long resultHandle);

  abstract protected void nOpenCore(long handle);

  abstract protected void nCloseCore(long handle);

  abstract protected long nGetWindowFloor(long handle);

  abstract protected long nGetWindowCeiling(long handle);

  abstract protected void nSetWindowCore(long handle, long requiredResult, long optionalResult);

  abstract protected void nLoadMoreCore(long handle, int direction, int maxResults);

  abstract protected void nStopLoadingCore(long handle, int direction);

  abstract protected void nSetEmptyWindow(long handle);

  abstract protected long nGetQueryFloor();

  abstract protected long nGetQueryCeiling();

  /**
   * These four window calls neither take lock nor check state. pause empties the window, and
   * resume spans the whole query range from query floor to query ceiling.
   */
  @Override
  public void pause() { nSetEmptyWindow(getNativeHandle()); }

  @Override
  public void resume() {
    nSetWindowCore(getNativeHandle(), nGetQueryFloor(), nGetQueryCeiling());
  }

  /**
   * Keeps the current window ceiling and moves the floor back to the query floor.
   */
  @Override
  public void refresh() {
    nSetWindowCore(getNativeHandle(), nGetQueryFloor(), nGetWindowCeiling(getNativeHandle()));
  }

  /**
   * Keeps the current window floor and extends the ceiling to the query ceiling; unlike cancel, it
   * leaves state unchanged.
   */
  @Override
  public void close() {
    nSetWindowCore(getNativeHandle(), nGetWindowFloor(getNativeHandle()), nGetQueryCeiling());
  }
}
