/*
 * Binds the subscription base to document cluster results through the date-cluster base; every
 * operation on the native side is declared here as a native method.
 */
package com.valvavan.fw.query;

import valvavan.query.AbstractQueryResult;
import valvavan.query.DocumentClusterQueryResult;

public final class DocumentClusterQuerySubscription extends DateClusterQuerySubscription
{
  public DocumentClusterQuerySubscription(long nativeHandle)
  {
    super(nativeHandle);
  }

  /**
   * windowFloor and windowCeiling use this. Because the class is final, their handles always
   * become new DocumentClusterQueryResult objects.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle)
  {
    return createDocumentClusterResult(resultHandle);
  }

  protected DocumentClusterQueryResult createDocumentClusterResult(long resultHandle)
  {
    return new DocumentClusterQueryResult(resultHandle);
  }

  /**
   * Every native method here takes the handle from getNativeHandle, except the query floor and
   * ceiling calls, which take no arguments.
   */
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

  @Override
  protected native long nGetQueryFloor();

  @Override
  protected native long nGetQueryCeiling();
}
