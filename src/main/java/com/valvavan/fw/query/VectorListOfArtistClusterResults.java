/*
 * Reads a native vector of artist cluster results: native calls supply the size and the handle at
 * each index.
 */
package com.valvavan.fw.query;

import valvavan.query.AbstractQueryResult;
import valvavan.query.ArtistClusterQueryResult;

public final class VectorListOfArtistClusterResults extends AbstractVectorListOfQueryResults {
  public VectorListOfArtistClusterResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Because the class is final, each element read is a new ArtistClusterQueryResult built from its
   * handle.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createArtistClusterResult(resultHandle);
  }

  protected ArtistClusterQueryResult createArtistClusterResult(long resultHandle) {
    return new ArtistClusterQueryResult(resultHandle);
  }

  /**
   * nSizeCore backs the base sizeCore, and nGetCore supplies the handle that getElement wraps.
   */
  @Override
  protected final native int nSizeCore(long vectorHandle);

  @Override
  protected final native long nGetCore(long vectorHandle, int index);
}
