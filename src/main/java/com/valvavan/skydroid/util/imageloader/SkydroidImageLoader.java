package com.valvavan.skydroid.util.imageloader;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.imageloader.cache.BitmapLRUCache;
import com.valvavan.skydroid.util.imageloader.glideutils.GlideApp;
import com.valvavan.skydroid.util.imageloader.util.GLUtils;
import com.valvavan.skydroid.util.imageloader.util.SkydroidThumbnailUrl;
import com.valvavan.unhapi.network.UpRequestUrl;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.UpLog;

import java.util.Map;

import valvavan.document.UpDocument;
import valvavan.fodos.TypeCategory;

/**
 * Singleton reached through getInstance(); the private constructor keeps other classes from making
 * a second loader and its own bitmapCache.
 */
public class SkydroidImageLoader {
  public static final boolean DEBUG_ENABLED = false;
  /* Largest edge requested for optimal thumbnails. */
  private static final int MAX_THUMBNAIL_SIZE = 512;
  /* Optimal sizes above this threshold are rounded up to the max thumbnail size. */
  private static final int SIZE_THRESHOLD = 384;
  /**
   * Nominal short edge for loadThumbnail and the edge of the square preview request.
   */
  private static final int PREVIEW_SIZE = 128;
  private static final String LOG_TAG = "SkydroidImageLoader";

  /**
   * Consulted by calculateTargetSize only in landscape: FILL is sized like portrait, FIT always
   * matches the screen height.
   */
  public enum LandscapeDisplay {
    FIT,
    FILL
  }

  private final BitmapLRUCache bitmapCache = new BitmapLRUCache();

  public static SkydroidImageLoader getInstance() {
    return Holder.INSTANCE;
  }

  private SkydroidImageLoader() {

  }

  public BitmapLRUCache getBitmapCache() {
    return bitmapCache;
  }


  public interface OnThumbnailLoadedListener {
    /**
     * Thumbnail loaded.
     *
     * @param thumbnailImageView The view the thumbnail was loaded for.
     * @param thumbnail          The loaded thumbnail.
     */
    void onThumbnailLoaded(ImageView thumbnailImageView, Bitmap thumbnail);

    /**
     * Load failed
     */
    void onLoadFailed();
  }

  /**
   * Loads the thumbnail. Please use rather {@link #loadDisplaySizedThumbnail(ImageView, DocumentItem,
   * int)}.
   *
   * @param thumbnailImageView Image view.
   * @param documentItem       The document for which to load the thumbnail.
   * @param defaultIconId      The default icon to show when the thumbnail cannot be downloaded.
   */
  public void
  loadThumbnail(ImageView thumbnailImageView, DocumentItem documentItem,
                int defaultIconId, OnThumbnailLoadedListener onThumbnailLoadedListener) {
    // Non-zero aspect magnitudes of 2 or more double the nominal edge: aspect 2.5 gives a width of
    // 256 instead of 128.
    int placeholderId = getPlaceholderResId(documentItem, defaultIconId);
    float desiredAspect = documentItem.getIconAspectRatio();
    int nominalSize;
    if (Math.abs(desiredAspect) >= 2.0f) {
      /* If we are super wide or super tall, make the shortest side nominally PREVIEW_SIZE */
      nominalSize = PREVIEW_SIZE * 2;
    } else {
      nominalSize = PREVIEW_SIZE;
    }
    int desiredWidth;
    int desiredHeight;
    // An aspect of exactly 1.0 takes the tall branch, so square items are sized by height.
    if (desiredAspect > 1.0f) {
      /* Wide photo, make nominal size width */
      desiredWidth = nominalSize;
      desiredHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, nominalSize);
    } else {
      /* Tall photo, make nominal size height */
      desiredWidth = DocumentItemHelper.getIconWidthForGivenHeight(documentItem, nominalSize);
      desiredHeight = nominalSize;
    }
    // No preview pass here; the type placeholder goes in as avatarPreloadIcon and the caller's
    // defaultIconId is shown first.
    displayThumbnail(thumbnailImageView, documentItem, false, desiredWidth, desiredHeight,
      UpFs.ThumbnailFitMode.FIT, defaultIconId, placeholderId, onThumbnailLoadedListener);
  }

  /**
   * Loads a thumbnail at an arbitrary size.  This will load at an optimal size for the device, and
   * will attempt to load a preview thumbnail before loading the optimal size.
   *
   * @param thumbnailImageView      Image view.
   * @param documentItem            The document for which to load the thumbnail.
   * @param defaultIconId           The default icon to show when the thumbnail cannot be
   *                                downloaded.
   * @param onThumbnailLoadListener Callback for thumbnail loading.
   */
  public void
  loadOptimalThumbnail(ImageView thumbnailImageView, DocumentItem documentItem,
                       int defaultIconId, OnThumbnailLoadedListener onThumbnailLoadListener) {
    // The dimension resource is capped at 512 and then snapped: 400 becomes 512, while 300 stays
    // 300.
    int optimalSize = Math.min(MAX_THUMBNAIL_SIZE,
      thumbnailImageView.getContext().getResources()
        .getDimensionPixelSize(R.dimen.optimal_thumbnail_size));
    if (optimalSize > SIZE_THRESHOLD) {
      optimalSize = MAX_THUMBNAIL_SIZE;
    }

    /* If the caller asked explicitly for the default icon, eg -- preview icons, then treat a
    loading failure and the initial download as the same. */
    boolean tolerateLoadFailureAtInit = (defaultIconId != 0);
    int initialIconId;
    if (tolerateLoadFailureAtInit) {
      initialIconId = defaultIconId;
    } else {
      initialIconId = getPlaceholderResId(documentItem, defaultIconId);
    }
    int desiredWidth;
    int desiredHeight;
    if (documentItem.getIconAspectRatio() > 1.0f) {
      /* Wide photo, make nominal size width */
      desiredWidth = optimalSize;
      desiredHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, optimalSize);
    } else {
      /* Tall photo, make nominal size height */
      desiredWidth = DocumentItemHelper.getIconWidthForGivenHeight(documentItem, optimalSize);
      desiredHeight = optimalSize;
    }

    // The second argument requests the extra PREVIEW_SIZE pass before the full-size image.
    displayThumbnail(thumbnailImageView, documentItem, true, desiredWidth,
      desiredHeight, UpFs.ThumbnailFitMode.FIT, initialIconId, 0,
      onThumbnailLoadListener);
  }

  public void
  loadThumbnailWithoutListener(ImageView thumbnailImageView,
                               DocumentItem documentItem, int defaultIconId) {
    loadOptimalThumbnail(thumbnailImageView, documentItem, defaultIconId, null);
  }

  /**
   * Load a thumbnail at a size appropriatefor displaying at the current screen's full width. The
   * intent of this is to be used for displaying large previews to the user, and will result in far
   * clearer results.
   *
   * @param thumbnailImageView Image view.
   * @param documentItem       The document with which to load.
   * @param defaultIconId      The default icon if the thumbnail cannot be downloaded.
   */
  public void loadDisplaySizedThumbnail(ImageView thumbnailImageView,
                                        DocumentItem documentItem, int defaultIconId) {
    int placeholderId = getPlaceholderResId(documentItem, defaultIconId);
    // Width follows the screen, height follows the item's aspect, then both are limited to what
    // getMaxThumbnailSize allows.
    int screenWidth = DisplayHelper.getInstance()
      .getScreenSize(thumbnailImageView.getContext()).x;
    int screenHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, screenWidth);
    int maxPreviewDim = getMaxThumbnailSize(thumbnailImageView.getContext());
    Point previewSize = new Point(screenWidth, screenHeight);
    previewSize = clampSize(documentItem, previewSize, maxPreviewDim);
    displayThumbnail(thumbnailImageView, documentItem, true, previewSize.x, previewSize.y,
      UpFs.ThumbnailFitMode.FIT, defaultIconId, placeholderId, null);
  }

  /**
   * Load a thumbnail as a bitmap, specifying the size.
   *
   * @param documentItem              The document with which to load.
   * @param widthHint                 The requested width of the resulting bitmap.
   * @param heightHint                The requested height of the resulting bitmap.
   * @param onThumbnailLoadedListener The callback listener that will be informed when the thumbnail
   *                                  has been returned.
   */
  public void loadThumbnailBitmap(DocumentItem documentItem, int widthHint,
                                  int heightHint,
                                  OnThumbnailLoadedListener onThumbnailLoadedListener) {
    // No view is given, so the result only reaches onThumbnailLoadedListener; a null listener
    // leaves nothing to receive it.
    HomebrewImageLoader
      .startThumbnailLoad(null, documentItem, widthHint, heightHint,
        UpFs.ThumbnailFitMode.FIT, false, 0, 0, onThumbnailLoadedListener);
  }

  /**
   * Load a thumbnail at the default size.
   *
   * @param thumbnailImageView Image view.
   * @param documentItem       The document with which to load.
   * @param onThumbnailLoadListener Callback for thumbnail loading.
   */
  public void loadDefaultThumbnail(ImageView thumbnailImageView,
                                   DocumentItem documentItem,
                                   OnThumbnailLoadedListener onThumbnailLoadListener) {
    loadPlaceholderThumbnail(thumbnailImageView, documentItem, 0, onThumbnailLoadListener);
  }


  /**
   * Load a thumbnail at the screen width, using the generic album artwork as the rendered icon for
   * audio documents.
   *
   * @param thumbnailImageView Image view.
   * @param documentItem       The document with which to load.
   * @param defaultIconId      The default icon.
   * @param onThumbnailLoadListener Callback for thumbnail loading.
   */
  public void loadPlaceholderThumbnail(ImageView thumbnailImageView,
                                       DocumentItem documentItem, int defaultIconId,
                                       OnThumbnailLoadedListener onThumbnailLoadListener) {
    int screenWidth = DisplayHelper.getInstance()
      .getScreenSize(thumbnailImageView.getContext()).x;
    int screenHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, screenWidth);
    // Only AUDIO items get a rendered icon; every other category passes 0.
    int renderedIconId = getAlbumArtResId(documentItem, defaultIconId);
    HomebrewImageLoader.startThumbnailLoad(thumbnailImageView, documentItem,
      screenWidth, screenHeight, UpFs.ThumbnailFitMode.FIT, false, defaultIconId, renderedIconId,
      onThumbnailLoadListener);
  }


  /**
   * Load a picture in the image holder with the specified width
   *
   * @param thumbnailImageView  Image view.
   * @param imageHolder         Holder containing image data to load.
   * @param sharedSecretLoad    Whether to add the secret header and valvavan type in url.
   * @param widthPixels         Width of the source image.
   * @param landscapeDisplay    Whether to force landscape preview
   * @param onThumbnailLoadedListener The listener called after thumbnail is loaded
   */
  public void loadFittedThumbnail(ImageView thumbnailImageView,
                                  @NonNull DocumentItem imageHolder, boolean sharedSecretLoad,
                                  int widthPixels,
                                  LandscapeDisplay landscapeDisplay,
                                  OnThumbnailLoadedListener onThumbnailLoadedListener) {
    // Always asks the server for FILL and passes 0 as the default drawable.
    loadThumbnailWithFitMode(thumbnailImageView, imageHolder, sharedSecretLoad,
      UpFs.ThumbnailFitMode.FILL, widthPixels, 0, landscapeDisplay,
      onThumbnailLoadedListener);
  }

  /**
   * Load a single preview when the holder size is known
   *
   * @param thumbnailImageView    the target ImageView
   * @param imageHolder           the data set
   * @param pageIndex             passed on to the preview load
   * @param widthPx               the expected preview width
   * @param heightPx              the expected preview height
   * @param landscapeDisplay      Whether to force landscape preview
   * @param onThumbnailLoadedListener The listener called after thumbnail is loaded
   */
  public void loadThumbnailWithDimensions(
    ImageView thumbnailImageView,
    DocumentItem imageHolder, int pageIndex,
    int widthPx, int heightPx, int defaultDrawableId,
    int avatarPreloadIcon,
    LandscapeDisplay landscapeDisplay,
    OnThumbnailLoadedListener onThumbnailLoadedListener) {
    HomebrewImageLoader
      .startMultipagePreviewLoad(thumbnailImageView, imageHolder, pageIndex,
        widthPx, heightPx, defaultDrawableId, avatarPreloadIcon, onThumbnailLoadedListener);
  }

  /**
   * Load a picture in the image holder with the specified width
   *
   * @param thumbnailImageView  Image view.
   * @param imageHolder         Holder containing image data to load.
   * @param sharedSecretLoad    Whether to add the secret header and valvavan type in url.
   * @param fitMode             How to make the preview fit into the view.
   * @param widthPixels         Width of the source image.
   * @param defaultDrawableId   Id of the default icon we want if no preview could ne loaded.
   * @param landscapeDisplay    Whether to force landscape preview
   * @param onThumbnailLoadedListener The listener called after thumbnail is loaded
   */
  public void
  loadThumbnailWithFitMode(ImageView thumbnailImageView, @NonNull DocumentItem imageHolder,
                           boolean sharedSecretLoad, @NonNull UpFs.ThumbnailFitMode fitMode,
                           int widthPixels, int defaultDrawableId,
                           LandscapeDisplay landscapeDisplay,
                           OnThumbnailLoadedListener onThumbnailLoadedListener) {
    Point targetSize = calculateTargetSize(thumbnailImageView.getContext(), imageHolder,
      landscapeDisplay, sharedSecretLoad);

    HomebrewImageLoader.startThumbnailLoad(thumbnailImageView, imageHolder, targetSize.x,
      targetSize.y, fitMode, sharedSecretLoad, widthPixels, defaultDrawableId,
      onThumbnailLoadedListener);
  }

  /**
   * Categories not listed below give 0, meaning no placeholder resource. AUDIO shares the album
   * artwork with getAlbumArtResId.
   */
  public static int getPlaceholderResId(DocumentItem documentItem, int defaultIconId) {
    switch (documentItem.getTypeCategory()) {
      case DESIGN: {
        return R.drawable.placeholder_design;
      }
      case DOCUMENT:
      case PDF:
      case UNKNOWN: {
        return R.drawable.placeholder_generic;
      }
      case AUDIO: {
        return R.drawable.album_artwork_generic;

      }
      case IMAGE: {
        return R.drawable.placeholder_generic2;
      }
      case MOVIE: {
        return R.drawable.placeholder_video;
      }
      case PRESENTATION: {
        return R.drawable.placeholder_presentation;
      }
      case TEXT: {
        return R.drawable.placeholder_text;
      }
      case ARCHIVE: {
        return R.drawable.placeholder_archive;
      }
      case SPREADSHEET: {
        return R.drawable.placeholder_spreadsheet;
      }
      default: {
        return 0;
      }
    }
  }

  public static int getAlbumArtResId(DocumentItem documentItem, int defaultIconId) {
    switch (documentItem.getTypeCategory()) {
      case AUDIO: {
        return R.drawable.album_artwork_generic;
      }
      default: {
        return 0;
      }
    }
  }

  private GlideUrl buildThumbnailUrl(DocumentItem documentItem, int width, int height,
                                     @NonNull UpFs.ThumbnailFitMode imageFitMode) {

    // doWithSession returns the lambda's result, which may be null; the second lambda argument is
    // not used.
    UpRequestUrl requestUrl = SkydroidValvavan.doWithSession((up, unused) -> {
      UpDocument upDocument = documentItem.getUpDocument();
      return up.getUpFs()
        .thumbnailRequest(upDocument, documentItem.getViewId(), width, height, imageFitMode)
        .withTokenProvider(up.getUpFs().getAccessTokenProvider())
        .buildUrl();
    });

    SkydroidThumbnailUrl glideUpUrl = null;

    if (requestUrl != null) {
      LazyHeaders.Builder builder = new LazyHeaders.Builder();
      // The headers handed to Glide are built from every request property of the server URL.
      for (Map.Entry<String, String> header : requestUrl.getRequestProperties().entrySet()) {
        builder.addHeader(header.getKey(), header.getValue());
      }
      // The document, size and fit mode travel with the URL object alongside the full URL and
      // headers.
      glideUpUrl = new SkydroidThumbnailUrl(documentItem, width, height, imageFitMode,
        requestUrl.getFullUrl(), builder.build());
    }

    return glideUpUrl;
  }

  private RequestBuilder
  buildGlideRequest(GlideUrl glideUrl, ImageView imageView, int width, int height,
                    int defaultIconId, int avatarPreloadIcon) {

    // Read before any new options are applied; with displayThumbnail this is the drawable it just
    // set from defaultIconId.
    Drawable previous = imageView.getDrawable();

    /* Non-positive sizes request the original size. */
    RequestOptions requestOptions = new RequestOptions()
      .override((width > 0 ? width : Target.SIZE_ORIGINAL),
        (height > 0 ? height : Target.SIZE_ORIGINAL)).dontAnimate()
      .error(avatarPreloadIcon).centerCrop();
    if (previous != null) {
      requestOptions.placeholder(previous);
    } else {
      requestOptions.placeholder(defaultIconId);
    }

    return GlideApp.with(imageView.getContext())
      .asBitmap()
      .apply(requestOptions)
      .load(glideUrl);
  }

  private RequestBuilder
  buildMediaStoreRequest(UpShotDocumentItem documentItem, ImageView imageView, int width,
                         int height, int defaultIconId, int avatarPreloadIcon) {

    RequestOptions requestOptions = new RequestOptions();

    // MOVIE items resolve against the video table, every other category against the images table,
    // using the item's media id.
    boolean isVideo = documentItem.getTypeCategory() == TypeCategory.MOVIE;

    Uri itemUri = ContentUris.withAppendedId(isVideo ?
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI, documentItem.getMediaId());

    return GlideApp.with(imageView.getContext())
      .asBitmap().apply(requestOptions.override((width > 0 ? width : Target.SIZE_ORIGINAL),
        (height > 0 ? height : Target.SIZE_ORIGINAL))
      .dontAnimate()
      .diskCacheStrategy(DiskCacheStrategy.NONE)
      .placeholder(defaultIconId)
      .error(avatarPreloadIcon)
      .centerCrop()).load(itemUri);
  }

  /**
   * A null context counts as destroyed. Only an Activity can be judged further; any other context
   * is reported as alive.
   */
  private boolean isContextDestroyed(Context context) {

    if (context == null) {
      return true;
    }

    boolean result = false;

    if (context instanceof Activity) {
      //check if context is valid
      final Activity activity = (Activity) context;
      result = activity.isFinishing();
      // Activity.isDestroyed() exists only from API 17, so older devices rely on isFinishing()
      // alone.
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
        result = result || activity.isDestroyed();
      }
    }
    return result;
  }

  private void displayThumbnail(@NonNull ImageView imageView, @NonNull DocumentItem documentItem,
                                boolean loadPreview, int width, int height,
                                @NonNull UpFs.ThumbnailFitMode imageFitMode,
                                int defaultIconId, int avatarPreloadIcon,
                                OnThumbnailLoadedListener onThumbnailLoadedListener) {

    // Glide.with() throws for an Activity that is already destroyed, so a late bind from a closing
    // screen returns here and leaves the view untouched.
    if (isContextDestroyed(imageView.getContext())) {
      return;
    }

    // Cancels any load still bound to this view, so a slower earlier request cannot overwrite the
    // thumbnail requested now, for example in recycled list rows.
    GlideApp.with(imageView.getContext()).clear(imageView);

    // Kicking the can down the resource loading chain
    imageView.setImageResource(defaultIconId);
    // The view already shows defaultIconId at this point, so buildGlideRequest sees that drawable
    // as the view's current one.
    RequestBuilder requestBuilder;

    /*
    * The MediaStore refers to the local storage of video and image on device, no network connections
    * are made in the process below.
    * */
    if (documentItem instanceof UpShotDocumentItem) {
      // Local MediaStore items never reach buildThumbnailUrl and never get the preview request;
      // avatarPreloadIcon is passed as 0 on this path.
      UpShotDocumentItem upShotDocumentItem = (UpShotDocumentItem) documentItem;
      requestBuilder =
        buildMediaStoreRequest(upShotDocumentItem, imageView, width, height, defaultIconId, 0);
      requestBuilder.into(imageView);

      return;
    }

    GlideUrl glideUrl = buildThumbnailUrl(documentItem, width, height, imageFitMode);

    // A null URL means no session request could be built; the view keeps the default icon set
    // above and no Glide load starts.
    if (glideUrl == null) {
      UpLog.debug(LOG_TAG, "Couldnt build preview url for document : " + documentItem);
      return;
    }

    requestBuilder =
      buildGlideRequest(glideUrl, imageView, width, height, defaultIconId, avatarPreloadIcon);

    // Both callbacks return false, so Glide still delivers the bitmap or the error state to the
    // ImageView; returning true would leave the view as it is. The listener may be null.
    requestBuilder
      .listener(new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                    boolean isFirstResource) {
          UpLog.debug(LOG_TAG, "Exception while getting image [" + glideUrl.toStringUrl() + "]", e);
          if (onThumbnailLoadedListener != null) {
            onThumbnailLoadedListener.onLoadFailed();
          }
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                       DataSource dataSource, boolean isFirstResource) {
          if (onThumbnailLoadedListener != null) {
            onThumbnailLoadedListener.onThumbnailLoaded(imageView, resource);
          }
          return false;
        }
      });

    // The preview asks the server for a PREVIEW_SIZE square (128x128) image but reuses the main
    // request's width, height and icons.
    if (loadPreview) {
      RequestBuilder previewBuilder = 
        buildGlideRequest(buildThumbnailUrl(documentItem, PREVIEW_SIZE, PREVIEW_SIZE, imageFitMode),
        imageView, width, height, defaultIconId, avatarPreloadIcon);
      requestBuilder.thumbnail(previewBuilder);
    }
    requestBuilder.into(imageView);
  }

  /**
   * Gets the optimal pixel size of the thumbnail to display according to content
   *
   * @param context           Context for display.
   * @param documentItem      The document to optimise.
   * @param sharedSecretLoad  Source authentication
   * @param landscapeDisplay  Flag forces to optimise for horizontal resolution
   * @return                  Optimal size in pixels.
   */
  public static Point calculateTargetSize(Context context,
                                          DocumentItem documentItem,
                                          LandscapeDisplay landscapeDisplay,
                                          boolean sharedSecretLoad) {
    Point targetSize;

    /* Target the screen dimensions */
    Point screenSize =
      DisplayHelper.getInstance().getScreenSize(context);

    int optimalThumbnailSize =
      context.getResources().getDimensionPixelSize(R.dimen.optimal_thumbnail_size);
    // Portrait, or landscape with FILL, compares the item's aspect to the screen's. On a 1080x1920
    // screen (ratio 0.5625) an item of aspect 0.5 gets height 1920, and one of aspect 1.5 gets
    // width 1080.
    if ((context.getResources().getConfiguration().orientation
      == Configuration.ORIENTATION_PORTRAIT)
      || LandscapeDisplay.FILL == landscapeDisplay) {
      float imageRatio = documentItem.getIconAspectRatio();
      float desiredRatio = (float) screenSize.x / (float) screenSize.y;
      if (imageRatio <= desiredRatio) {
        targetSize = new Point();
        /* We'll scale to fill the screen vertically */
        targetSize.y = screenSize.y;
        targetSize.x = DocumentItemHelper.getIconWidthForGivenHeight(documentItem, targetSize.y);
      } else {
        targetSize = new Point();
        /* We'll scale to fill the screen horizontally */
        targetSize.x = screenSize.x;
        targetSize.y = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, targetSize.x);
      }
    } else if (LandscapeDisplay.FIT == landscapeDisplay) {
      targetSize = new Point();
      /* We'll scale to fill the screen vertically */
      targetSize.y = screenSize.y;
      targetSize.x = DocumentItemHelper.getIconWidthForGivenHeight(documentItem, targetSize.y);
    } else {
      // Landscape with a null landscapeDisplay falls back to a square of the optimal thumbnail
      // dimension.
      targetSize = new Point(optimalThumbnailSize, optimalThumbnailSize);
    }

    // Clamping keeps the longer side within the GPU texture limit while preserving the item's
    // aspect.
    int maxPreviewDim = getMaxThumbnailSize(context);
    if (targetSize.x > maxPreviewDim || targetSize.y > maxPreviewDim || sharedSecretLoad) {
      targetSize = clampSize(documentItem, targetSize, maxPreviewDim);
    }
    return targetSize;
  }

  /**
   * Gets the maximum pixel size of a thumbnail that can be generated by the GPU.
   *
   * @param context Context to use for display stats, if available.
   */
  public static int getMaxThumbnailSize(Context context) {
    // 0 is returned only when context is null; otherwise the GL texture limit, or the larger
    // screen edge when that limit reads as 0.
    int maxPreviewDim = 0;
    if (context != null) {
      /* If we've got a valid context to use, get the max thumbnail size from the GPU, falling back
       * to the largest screen dimension. */
      maxPreviewDim = GLUtils.getMaxTextureSize();
      if (maxPreviewDim == 0) {
        maxPreviewDim = Math.max(DisplayHelper.getInstance().getScreenSize(context).x,
          DisplayHelper.getInstance().getScreenSize(context).y);
      }
    }
    return maxPreviewDim;
  }

  /**
   * Returns a new Point; the argument is never modified. Only sizes with a side over clamp change:
   * 3000x2000 with clamp 2048 becomes width 2048 with the height derived from the item's aspect.
   * Square or taller sizes are clamped by height.
   */
  private static Point clampSize(DocumentItem documentItem, Point pointToBeClamped, int clamp) {
    /* Don't allow previews larger than we can display */
    Point ret = new Point(pointToBeClamped);
    int finalHeight = pointToBeClamped.y;
    int finalWidth = pointToBeClamped.x;
    if (pointToBeClamped != null && (finalWidth > clamp || finalHeight > clamp)) {
      if (finalWidth > finalHeight) {
        finalWidth = clamp;
        finalHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, finalWidth);
      } else {
        finalHeight = clamp;
        finalWidth = DocumentItemHelper.getIconWidthForGivenHeight(documentItem, finalHeight);
      }
      ret.set(finalWidth, finalHeight);
    }

    return ret;
  }

  /**
   * Holder-class idiom: INSTANCE is created when getInstance() first touches Holder, and the JVM's
   * class initialisation makes that creation happen once even across threads.
   */
  private static class Holder {
    static final SkydroidImageLoader INSTANCE = new SkydroidImageLoader();
  }
}
