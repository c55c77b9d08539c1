/*
 * Holds a start index, a prefetch limit and a count for prefetching document thumbnails.
 * prefetchFolder takes a folder's DataArray and passes its children, the first visible index and
 * the priority on to prefetchItems.
 */
package com.valvavan.skydroid.util;

import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import valvavan.core.PrefetchPriority;

public class ThumbnailPrefetchHelper {
  private static final String TAG = ThumbnailPrefetchHelper.class.getSimpleName();
  private static final boolean DEBUG = false;

  private static final Executor executor = Executors.newSingleThreadExecutor();

  private int startIndex;
  /**
   * Stays 10 unless the two-argument constructor sets another value.
   */
  private int prefetchLimit = 10;
  private int count = 0;

  public int getCount() {
    return count;
  }

  public ThumbnailPrefetchHelper(int startIndex) {
    this.startIndex = startIndex;
  }

  public ThumbnailPrefetchHelper(int startIndex, int prefetchLimit) {
    // Calls the one-argument constructor first, so startIndex is set before prefetchLimit is
    // overridden.
    this(startIndex);
    this.prefetchLimit = prefetchLimit;
  }

  public void prefetchFolder(int firstVisibleIndex, DataArray<DocumentItem> documentArray, PrefetchPriority priority) {
    prefetchItems(firstVisibleIndex, documentArray.getChildren(), priority);
  }

  public void prefetchItems(int firstVisibleIndex, final List<DocumentItem> items, PrefetchPriority priority) {
  }

}
