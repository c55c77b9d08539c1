/*
 * Reads a native vector of activity results: native calls supply the size and the handle at each
 * index, and each handle becomes a result object.
 */
package com.valvavan.fw.query;

import valvavan.activityfeed.ActivityQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of activity results.
 */
public class VectorListOfActivityResults extends AbstractVectorListOfQueryResults {
  public VectorListOfActivityResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Delegates to createActivityResult so that a subclass can change the element type.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createActivityResult(resultHandle);
  }

  protected ActivityQueryResult createActivityResult(long resultHandle) {
    return new ActivityQueryResult(resultHandle);
  }

  /**
   * nSizeCore backs the base sizeCore, and nGetCore supplies the handle that getElement wraps.
   */
  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
