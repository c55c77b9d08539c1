package com.valvavan.fw.query;

import valvavan.upload.UploadProgressQueryResult;
import valvavan.query.AbstractQueryResult;

/**
 * Vector list of upload progress results.
 */
public class VectorListOfUploadProgressResults extends AbstractVectorListOfQueryResults {
  public VectorListOfUploadProgressResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Each element handle becomes a new UploadProgressQueryResult. Size and element lookup are native, and
   * writes are rejected by the base class.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createUploadProgressResult(resultHandle);
  }

  protected UploadProgressQueryResult createUploadProgressResult(long resultHandle) {
    return new UploadProgressQueryResult(resultHandle);
  }

  @Override
  protected native int nSizeCore(long vectorHandle);

  @Override
  protected native long nGetCore(long vectorHandle, int index);
}
