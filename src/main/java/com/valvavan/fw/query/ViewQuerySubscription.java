/*
 * Ties the base subscription to view queries: the native handle goes to AbstractSubscription, each
 * result handle it gets back is wrapped in a ViewQueryResult, and opening, closing, setting the
 * window and loading more or stopping are native calls on that handle.
 */
package com.valvavan.fw.query;

import valvavan.query.AbstractQueryResult;
import valvavan.views.ViewQueryResult;

public final class ViewQuerySubscription extends AbstractSubscription
{
  public ViewQuerySubscription(long nativeHandle)
  {
    super(nativeHandle);
  }

  @Override
  protected AbstractQueryResult createResult(long resultHandle)
  {
    // The base class asks for an AbstractQueryResult, and the typed factory below is the one place
    // that fixes the view result type.
    return createViewResult(resultHandle);
  }

  /**
   * Each call wraps the handle in a new ViewQueryResult.
   */
  protected ViewQueryResult createViewResult(long resultHandle)
  {
    return new ViewQueryResult(resultHandle);
  }

  @Override
  protected native void nOpenCore(long handle);

  @Override
  protected native void nCloseCore(long handle);

  @Override
  protected native long nGetWindowFloor(long handle);

  @Override
  protected native long nGetWindowCeiling(long handle);

  @Override
  protected native void nSetWindowCore(long handle, long requiredResult, long optionalResult);

  @Override
  protected native void nLoadMoreCore(long handle, int direction, int maxResults);

  @Override
  protected native void nStopLoadingCore(long handle, int direction);

  @Override
  protected native void nSetEmptyWindow(long handle);

  /**
   * Unlike the window bounds above, the query bounds are read without a subscription handle.
   */
  @Override
  protected native long nGetQueryFloor();

  @Override
  protected native long nGetQueryCeiling();
}
