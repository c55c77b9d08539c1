/*
 * Binds the subscription base to upload progress results; every operation on the native side is
 * declared here as a native method.
 */
package com.valvavan.fw.query;

import valvavan.query.AbstractQueryResult;
import valvavan.upload.UploadProgressQueryResult;

public class UploadProgressQuerySubscription extends AbstractSubscription
{
  public UploadProgressQuerySubscription(long nativeHandle)
  {
    super(nativeHandle);
  }

  /**
   * windowFloor and windowCeiling use this, so their handles become UploadProgressQueryResult
   * objects. A subclass can change the type by overriding createUploadProgressResult.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle)
  {
    return createUploadProgressResult(resultHandle);
  }

  protected UploadProgressQueryResult createUploadProgressResult(long resultHandle)
  {
    return new UploadProgressQueryResult(resultHandle);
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
