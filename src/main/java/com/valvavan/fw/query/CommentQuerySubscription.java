/*
 * Binds the subscription base to comment results; every operation on the native side is declared
 * here as a native method.
 */
package com.valvavan.fw.query;

import valvavan.comment.CommentQueryResult;
import valvavan.query.AbstractQueryResult;

public class CommentQuerySubscription extends AbstractSubscription
{
  public CommentQuerySubscription(long nativeHandle)
  {
    super(nativeHandle);
  }

  /**
   * windowFloor and windowCeiling use this, so their handles become CommentQueryResult objects. A
   * subclass can change the type by overriding createCommentResult.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle)
  {
    return createCommentResult(resultHandle);
  }

  protected CommentQueryResult createCommentResult(long resultHandle)
  {
    return new CommentQueryResult(resultHandle);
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
