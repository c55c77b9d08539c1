/*
 * Upload progress form of the subscription handler: native code creates the handler object, and
 * each callback vector is read as upload progress results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.upload.UploadProgressQueryResult;

public class UploadProgressQuerySubscriptionHandler extends AbstractSubscriptionHandler<UploadProgressQueryResult>
{
  public UploadProgressQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<UploadProgressQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfUploadProgressResults(vectorH);
  }
}
