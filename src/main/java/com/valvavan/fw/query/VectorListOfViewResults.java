package com.valvavan.fw.query;

import valvavan.views.ViewQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of view results.
 */
public class VectorListOfViewResults extends AbstractVectorListOfQueryResults {
  public VectorListOfViewResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Each element handle becomes a new ViewQueryResult. Size and element lookup are native, and
   * writes are rejected by the base class.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createViewResult(resultHandle);
  }

  protected ViewQueryResult createViewResult(long resultHandle) {
    return new ViewQueryResult(resultHandle);
  }

  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
