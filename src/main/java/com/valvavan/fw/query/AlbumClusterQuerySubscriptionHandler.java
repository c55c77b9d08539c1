/*
 * Album cluster form of the subscription handler: native code creates the handler object, and
 * callback vectors are read as album cluster results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.query.AlbumClusterQueryResult;

public final class AlbumClusterQuerySubscriptionHandler extends AbstractSubscriptionHandler<AlbumClusterQueryResult>
{
  public AlbumClusterQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<AlbumClusterQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfAlbumClusterResults(vectorH);
  }
}
