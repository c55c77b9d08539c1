/*
 * Photo cluster form of the date-cluster handler: native code creates the handler object, and each
 * callback vector is read as photo cluster results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.query.PhotoClusterQueryResult;

public final class PhotoClusterQuerySubscriptionHandler extends DateClusterQuerySubscriptionHandler<PhotoClusterQueryResult>
{
  public PhotoClusterQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<PhotoClusterQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfPhotoClusterResults(vectorH);
  }
}
