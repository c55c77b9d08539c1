/*
 * Reads a native vector of album cluster results: native calls supply the size and the handle at
 * each index.
 */
package com.valvavan.fw.query;

import valvavan.query.AbstractQueryResult;
import valvavan.query.AlbumClusterQueryResult;

public final class VectorListOfAlbumClusterResults extends AbstractVectorListOfQueryResults {
  public VectorListOfAlbumClusterResults(long nativeHandle) {
    super(nativeHandle);
  }

  /**
   * Because the class is final, each element read is a new AlbumClusterQueryResult built from its
   * handle.
   */
  @Override
  protected AbstractQueryResult createResult(long resultHandle) {
    return createAlbumClusterResult(resultHandle);
  }

  protected AlbumClusterQueryResult createAlbumClusterResult(long resultHandle) {
    return new AlbumClusterQueryResult(resultHandle);
  }

  /**
   * nSizeCore backs the base sizeCore, and nGetCore supplies the handle that getElement wraps.
   */
  @Override
  protected final native int nSizeCore(long vectorHandle);

  @Override
  protected final native long nGetCore(long vectorHandle, int index);
}
