/*
 * Artist cluster form of the subscription handler: native code creates the handler object, and
 * each callback vector is read as artist cluster results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.query.ArtistClusterQueryResult;

public final class ArtistClusterQuerySubscriptionHandler extends AbstractSubscriptionHandler<ArtistClusterQueryResult>
{
  public ArtistClusterQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<ArtistClusterQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfArtistClusterResults(vectorH);
  }
}
