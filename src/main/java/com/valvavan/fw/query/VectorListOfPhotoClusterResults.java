package com.valvavan.fw.query;

import valvavan.query.PhotoClusterQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of photo cluster results.
 */
public class VectorListOfPhotoClusterResults extends AbstractVectorListOfQueryResults {
  public VectorListOfPhotoClusterResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Each element handle becomes a new PhotoClusterQueryResult. Size and element lookup are native, and
   * writes are rejected by the base class.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createPhotoClusterResult(resultHandle);
  }

  protected PhotoClusterQueryResult createPhotoClusterResult(long resultHandle) {
    return new PhotoClusterQueryResult(resultHandle);
  }

  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
