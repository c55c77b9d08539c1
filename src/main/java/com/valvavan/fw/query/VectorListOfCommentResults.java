/*
 * Reads a native vector of comment results: native calls supply the size and the handle at each
 * index, and each handle becomes a result object.
 */
package com.valvavan.fw.query;

import valvavan.comment.CommentQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of comment results.
 */
public class VectorListOfCommentResults extends AbstractVectorListOfQueryResults {
  public VectorListOfCommentResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Delegates to createCommentResult so that a subclass can change the element type.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createCommentResult(resultHandle);
  }

  protected CommentQueryResult createCommentResult(long resultHandle) {
    return new CommentQueryResult(resultHandle);
  }

  /**
   * nSizeCore backs the base sizeCore, and nGetCore supplies the handle that getElement wraps.
   */
  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
