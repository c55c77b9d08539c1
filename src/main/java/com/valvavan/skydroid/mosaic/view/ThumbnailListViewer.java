package com.valvavan.skydroid.mosaic.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.ui.view.GenericDocumentThumbnailView;

import java.util.Iterator;
import java.util.List;

/**
 * A ThumbnailListViewer, which provides access to a filtered, horizontal list of document item
 * thumbnails. This viewer enforces a maximum number of thumbnails to be added to the display as well
 * as the amount of horizontal space consumed by them.
 */
public class ThumbnailListViewer {

  /**
   * Our default maxCount for cacheing thumbNailPools
   */
  private static final int DEFAULT_MAX_COUNT = 8;

  /**
   * The max number of thumbnails to display.
   */
  private final int maxCount;

  /**
   * The max number of pixels the thumbnails should consume.
   */
  private final int maxWidth;

  /**
   * The height of the thumbnails, in pixels.
   */
  private final int thumbnailHeight;

  /**
   * The resource ID of a placeholder image for the thumbnail.
   */
  private final int placeholderResId;

  /**
   * The context on which package-specific methods are invoked.
   */
  private final Context context;

  /**
   * The container to which thumbnails should be added.
   */
  private final ViewGroup container;

  /**
   * The pre instanciated pool of thumbnails to show
   */
  private List<GenericDocumentThumbnailView> thumbnailPool = Lists.newArrayList();

  /**
   * The iterator for the thumbnailPool
   */
  private Iterator<GenericDocumentThumbnailView> thumbnailIterator;

  /**
   * Collects all relevant properties required for this viewer.
   *
   * @param context allows access to application-specific resources and classes, for such things a
   * {@link LayoutInflater}
   * @param container the container to which thumbnails should be added
   * @param maxWidth the max number of pixels the thumbnails should consume. One thumbnail will
   * always be displayed.
   * @param thumbnailHeight the thumbnail height, in pixels.
   * @param placeholderResId the resource ID of a placeholder image for the thumbnail.
   * @param maxCount the max number of thumbnails to display. Must be greater than 0.
   */
  @SuppressWarnings("MethodWithTooManyParameters")
  public ThumbnailListViewer(@NonNull Context context, @NonNull ViewGroup container, int maxWidth,
      int thumbnailHeight, @DrawableRes int placeholderResId, int maxCount) {
    this.context = context;
    this.container = container;
    this.maxWidth = maxWidth;
    this.thumbnailHeight = thumbnailHeight;
    this.placeholderResId = placeholderResId;
    this.maxCount = maxCount;
    // The container is drawn through a hardware layer.
    container.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    /*
     * precinatiate the thumbnail views
     */
    for (int i = 0; i < maxCount; i++) {
      // Width accounting in showItems uses the full thumbnailHeight, not this height.
      thumbnailPool.add(new GenericDocumentThumbnailView(context, thumbnailHeight - 1,
          placeholderResId));
    }
  }

  /**
   * Collects all relevant properties required for this viewer.
   *
   * @param context allows access to application-specific resources and classes, for such things a
   * {@link LayoutInflater}
   * @param container the container to which thumbnails should be added
   * @param maxWidth the max number of pixels the thumbnails should consume. One thumbnail will
   * always be displayed.
   * @param thumbnailHeight the thumbnail height, in pixels.
   * @param placeholderResId the resource ID of a placeholder image for the thumbnail.
   */
  @SuppressWarnings("MethodWithTooManyParameters")
  public ThumbnailListViewer(@NonNull Context context, @NonNull ViewGroup container, int maxWidth,
      int thumbnailHeight, @DrawableRes int placeholderResId) {
    // Defaults to 8 thumbnails.
    this(context, container, maxWidth, thumbnailHeight, placeholderResId, DEFAULT_MAX_COUNT);
  }

  /**
   * Sets the items to render. If the maximum number of thumbnails has been reached, then no item
   * will be added. This will implicitly clear out and replace the container. This is done so that
   * the container can be used to animated the change of a set of items.
   *
   * @param items the items to render
   * @param position the position of setItem, since implementations could also implement song
   * queries
   */
  public void showItems(List<DocumentItem> items, int position) {
    // The container and its current thumbnails are left untouched.
    if (items == null || context == null) {
      return;
    }

    /*
     * clear the iterator - call clear if you want to remove the views from the container, for example
     * when no data is available any more.*/
    resetIterator();
    container.removeAllViews();
    // An empty items list still leaves the container visible, with no children.
    container.setVisibility(View.VISIBLE);
    /*
     * Collect the thumbnails. We start at zero because we start with view #1. We also stop early if
     * we have exhausted the amount of available width. Note that we always show at least one
     * thumbnail. In other
     * words, if there is a single thumbnail and it is too wide, it will still show up.
     */
    int currentWidth = 0;
    // Width is checked after the item is added, so the item that crosses maxWidth is still shown.
    // With maxWidth 300 and widths 120, 120 and 120, all three show (360 px). A non-empty list
    // always shows at least one.
    for (int i = 0; i < items.size() && i < getMaxCount(); i++) {
      DocumentItem docItem = items.get(i);
      GenericDocumentThumbnailView thumbNailHelper = obtainThumbnail();
      thumbNailHelper.bind(docItem, position);
      currentWidth += DocumentItemHelper.getIconWidthForGivenHeight(docItem, thumbnailHeight);
      addThumbnail(thumbNailHelper);
      if (currentWidth >= maxWidth) {
        break;
      }
    }
  }

  /**
   * Removes all thumbnails and hides the thumbnail area.
   */
  public void clear() {
    container.removeAllViews();
    container.setVisibility(View.GONE);
    resetIterator();
  }

  /**
   * Reset Iterator, view does not get cleared when calling this method, call cleat to remove views
   */
  protected void resetIterator() {
    // Cycling means next() wraps to the first view after the last one and never runs out, unless
    // the pool is empty.
    thumbnailIterator = Iterators.cycle(thumbnailPool);
  }

  /**
   * Returns an instanciated thumbnail to be used by the viewer
   *
   * @return a helper object the viewer will use to add the thumbnail to the container
   */
  protected GenericDocumentThumbnailView obtainThumbnail() {
    return thumbnailIterator.next();
  }

  protected Context getContext() {
    return context;
  }

  protected ViewGroup getContainer() {
    return container;
  }

  /**
   * Adds the thumbnail to the container. The default implementation is to add it to the end.
   * Implementations may add it in other orders, such as adding it to the front.
   *
   * @param thumbnail the thumbnail to add; no-op if NULL
   */
  protected void addThumbnail(GenericDocumentThumbnailView thumbnail) {
    if (thumbnail == null) {
      return;
    }

    // Removal only helps when the parent is this container; addView rejects a view that still has
    // a parent.
    if (thumbnail.getParent() != null) {
      container.removeView(thumbnail);
    }

    // When this is true, the container holds the items in reverse order.
    if (isInsertAtStart()) {
      container.addView(thumbnail, 0);
    }
    else {
      container.addView(thumbnail);
    }
  }

  /**
   * Returns the max number of thumbnails to display.
   */
  protected int getMaxCount() {
    return maxCount;
  }

  protected int getMaxWidth() {
    return maxWidth;
  }

  /**
   * Returns true if new items should be inserted at the front of the list; false if they should be
   * inserted at the end of the list. The default implementation returns false. Implementations may
   * override this behavior. If overridden, then the value of this property should not change after
   * this instance is created.
   */
  protected boolean isInsertAtStart() {
    return false;
  }

}
