package com.valvavan.fw.query;

import valvavan.query.DocumentClusterQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of document cluster results.
 */
public class VectorListOfDocumentClusterResults extends AbstractVectorListOfQueryResults {
  public VectorListOfDocumentClusterResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Each element handle becomes a new DocumentClusterQueryResult. Size and element lookup are native, and
   * writes are rejected by the base class.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createDocumentClusterResult(resultHandle);
  }

  protected DocumentClusterQueryResult createDocumentClusterResult(long resultHandle) {
    return new DocumentClusterQueryResult(resultHandle);
  }

  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
