package com.valvavan.fw.query;

import valvavan.query.DocumentQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of document results.
 */
public class VectorListOfDocumentResults extends AbstractVectorListOfQueryResults {
  public VectorListOfDocumentResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Each element handle becomes a new DocumentQueryResult. Size and element lookup are native, and
   * writes are rejected by the base class.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createDocumentResult(resultHandle);
  }

  protected DocumentQueryResult createDocumentResult(long resultHandle) {
    return new DocumentQueryResult(resultHandle);
  }

  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
