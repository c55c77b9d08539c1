/*
 * Loads document thumbnails and multipage previews off the UI thread and shows them in an optional
 * ImageView. Each start method builds an anonymous BitmapLoadingTask whose loadBitmap downloads an
 * image stream, caps the requested size at the GL max texture size, reads the orientation when
 * needed, decodes a scaled ARGB_8888 bitmap and applies an EXIF orientation matrix. The task
 * stores itself on the view under VIEW_TAG_KEY, so only the newest task for a view shows a
 * placeholder, result or error image. The optional listener hears about a shown bitmap or a
 * failure.
 */
package com.valvavan.skydroid.util.imageloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.util.BitmapHelper;
import com.valvavan.skydroid.util.imageloader.glideutils.GlideApp;
import com.valvavan.skydroid.util.imageloader.util.GLUtils;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.io.InputStream;

import valvavan.core.UpException;

class HomebrewImageLoader {
  private static final String TAG = "HomebrewImageLoader";
  /**
   * Key under which the view keeps the task that currently owns it; isCurrentTask compares against
   * the value stored here.
   */
  private static final int VIEW_TAG_KEY = R.id.homebrew_imageloader_id;

  private HomebrewImageLoader() {}

  static void startThumbnailLoad(
      @Nullable ImageView imageView,
      @NonNull DocumentItem item,
      int width,
      int height,
      UpFs.ThumbnailFitMode fitMode,
      boolean fill,
      int placeholderResId,
      int errorResId,
      SkydroidImageLoader.OnThumbnailLoadedListener errorListener) {
    // The task tags the view in its constructor, on the caller's thread, so a later call for the
    // same view takes over the tag before this task runs.
    new BitmapLoadingTask(imageView, placeholderResId, errorResId, errorListener) {
      @Override
      protected Bitmap loadBitmap(SkydroidValvavan valvavan) throws IOException {
        return loadThumbnail(item, width, height, fitMode, fill, valvavan);
      }
    }.executeOnExecutor(SkydroidExecutors.getImageLoaderExecutor());
  }

  /**
   * Unlike startThumbnailLoad, nothing runs when imageView is null, so the listener is never
   * called in that case.
   */
  static void startMultipagePreviewLoad(
      ImageView imageView,
      @NonNull DocumentItem item,
      int width,
      int height,
      int page,
      int placeholderResId,
      int errorResId,
      SkydroidImageLoader.OnThumbnailLoadedListener errorListener) {
    if (imageView != null) {
      new BitmapLoadingTask(
              imageView, placeholderResId, errorResId, errorListener) {
        @Override
        protected Bitmap loadBitmap(SkydroidValvavan valvavan) throws IOException {
          return loadMultipagePreview(item, width, height, page, valvavan);
        }
      }.executeOnExecutor(SkydroidExecutors.getImageLoaderExecutor());
    }
  }

  private static Bitmap loadThumbnail(
      @NonNull DocumentItem item,
      int width,
      int height,
      @NonNull UpFs.ThumbnailFitMode fitMode,
      boolean fill,
      @NonNull SkydroidValvavan valvavan)
      throws IOException {
    InputStream inputStream = null;
    try {
      // fill overrides whatever fitMode the caller passed.
      if (fill) {
        fitMode = UpFs.ThumbnailFitMode.FILL;
      }
      // Each side is capped on its own; for example, 4000x1000 with a maximum of 2048 becomes
      // 2048x1000, and a reported maximum of 0 is treated as 2048.
      int maxTextureSize = GLUtils.getMaxTextureSize();
      // If maxTextureSize is 0, give it a default value.
      if (maxTextureSize == 0) {
        maxTextureSize = 2048;
      }
      if (width > maxTextureSize) {
        width = maxTextureSize;
      }
      if (height > maxTextureSize) {
        height = maxTextureSize;
      }
      inputStream = PayloadDownloader.downloadThumbnail(valvavan, item, width, height, fitMode);
      // Only when the item's orientation is not normal is the orientation read from the header of
      // the stream that is then decoded.
      int imageOrientation = item.getOrientation();
      // Any orientation other than normal is read from the image header.
      if (imageOrientation != ExifInterface.ORIENTATION_NORMAL) {
        imageOrientation = readOrientation(inputStream);
      }
      Bitmap image =
          BitmapHelper.decodeScaledStream(inputStream, width, height, Bitmap.Config.ARGB_8888);
      // A failed decode becomes an IOException, which the task wraps in an UpException.
      if (image == null) {
        throw new IOException("cannot decode image");
      }
      // A null matrix, from a normal or unreadable orientation, keeps the decoded bitmap as is.
      Matrix orientationMatrix = getExifOrientationMatrix(imageOrientation);
      if (orientationMatrix != null) {
        // For 90 and 270 degree rotations the new bitmap has width and height swapped.
        image =
            Bitmap.createBitmap(
                image,
                0,
                0,
                image.getWidth(),
                image.getHeight(),
                orientationMatrix,
                false /* filter */);
      }
      return image;
    } catch (OutOfMemoryError e) {
      throw new IOException(e);
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Same decode and orientation steps as loadThumbnail, but the download asks only for a page, so
   * width and height are used only to scale the decode.
   */
  private static Bitmap loadMultipagePreview(
      @NonNull DocumentItem item,
      int width,
      int height,
      int page,
      @NonNull SkydroidValvavan valvavan)
      throws IOException {
    InputStream previewStream = null;
    try {
      Math.max(width, height);
      int maxTextureSize = GLUtils.getMaxTextureSize();
      if (maxTextureSize == 0) {
        maxTextureSize = 2048;
      }
      if (width > maxTextureSize) {
        width = maxTextureSize;
      }
      if (height > maxTextureSize) {
        height = maxTextureSize;
      }
      previewStream =
          PayloadDownloader.downloadMultipagePreview(valvavan, item, page);
      int imageOrientation = item.getOrientation();
      if (imageOrientation != ExifInterface.ORIENTATION_NORMAL) {
        imageOrientation = readOrientation(previewStream);
      }
      Bitmap image =
          BitmapHelper.decodeScaledStream(
              previewStream, width, height, Bitmap.Config.ARGB_8888);
      if (image == null) {
        throw new IOException("cannot decode image");
      }
      Matrix orientationMatrix = getExifOrientationMatrix(imageOrientation);
      if (orientationMatrix != null) {
        image =
            Bitmap.createBitmap(
                image,
                0,
                0,
                image.getWidth(),
                image.getHeight(),
                orientationMatrix,
                false /* filter */);
      }
      return image;
    } catch (OutOfMemoryError e) {
      throw new IOException(e);
    } finally {
      if (previewStream != null) {
        previewStream.close();
      }
    }
  }

  /**
   * Binds one load to one ImageView; the tag on the view decides which of several queued tasks may
   * still update it.
   */
  private static abstract class BitmapLoadingTask
      extends SkydroidAsyncTask<
      Void,
      Void,
      Bitmap> {
    @Nullable private final ImageView imageView;
    private final int placeholderResId;
    private final int errorResId;
    private final SkydroidImageLoader.OnThumbnailLoadedListener errorListener;

    public BitmapLoadingTask(
        @Nullable ImageView imageView,
        int placeholderResId,
        int errorResId,
        @Nullable SkydroidImageLoader.OnThumbnailLoadedListener errorListener) {
      this.imageView = imageView;
      this.placeholderResId = placeholderResId;
      this.errorResId = errorResId;
      this.errorListener = errorListener;
      // A null tag or an older BitmapLoadingTask is replaced by this task; any other tag is left
      // in place, so isCurrentTask is false and this task neither loads nor touches the view.
      if (imageView != null) {
        Object existingTaskTag = imageView.getTag(VIEW_TAG_KEY);
        if (existingTaskTag == null) {
          if (imageView != null) {
            imageView.setTag(VIEW_TAG_KEY, this);
          }
        } else if (existingTaskTag instanceof BitmapLoadingTask) {
          imageView.setTag(VIEW_TAG_KEY, this);
        } else {
          UpLog.debug(
              TAG,
              "Image view tagged by someone else than the BitmapLoadingTask: "
                  + imageView
                  + ", tag:"
                  + existingTaskTag);
        }
      }
    }

    /**
     * With no view, every task counts as current; otherwise only the task stored in the view tag
     * does, which is checked before loading and again when the result arrives.
     */
    boolean isCurrentTask() {
      return imageView == null || equals(imageView.getTag(VIEW_TAG_KEY));
    }

    /**
     * A task replaced before it starts skips the download and returns null; an IOException is
     * wrapped in UpException, the checked type this method declares.
     */
    @Override
    protected final Bitmap doInBackgroundWithValvavan(
        SkydroidValvavan valvavan, Void... params) throws UpException {
      if (isCurrentTask()) {
        try {
          return loadBitmap(valvavan);
        } catch (IOException ioe) {
          throw new UpException(ioe);
        }
      }
      return null;
    }

    protected abstract Bitmap loadBitmap(SkydroidValvavan valvavan) throws IOException;

    /**
     * A resource id of 0 means no placeholder is shown.
     */
    @Override
    protected void onPreExecute() {
      if (isCurrentTask()) {
        if (placeholderResId != 0 && imageView != null) {
          imageView.setImageResource(placeholderResId);
        }
      }
    }

    @Override
    protected void onSuccess(Bitmap result) {
      showBitmap(result);
    }

    /**
     * The current-task check is repeated because a newer load may have claimed the view while this
     * bitmap was decoding; the listener may get a null view when none was given.
     */
    protected void showBitmap(Bitmap result) {
      if (result == null || !isCurrentTask()) {
        return;
      }
      if (imageView != null) {
        imageView.setImageBitmap(result);
      }
      if (errorListener != null) {
        errorListener.onThumbnailLoaded(imageView, result);
      }
    }

    /**
     * Only the current task shows the error image and notifies the listener; a replaced task fails
     * silently.
     */
    @Override
    protected void onError(Exception e) {
      if (isCurrentTask()) {
        if (errorResId != 0 && imageView != null) {
          imageView.setImageResource(errorResId);
        }
        if (errorListener != null) {
          errorListener.onLoadFailed();
        }
      }
    }
  }

  /**
   * Uses Glide's default header parser with the application's Glide array pool; on IOException it
   * returns -1, which getExifOrientationMatrix maps to no transform.
   */
  private static int readOrientation(InputStream inputStream) {
    int orientation;
    try {
      ArrayPool arrayPool = GlideApp.get(SkydroidApplication.getInstance()).getArrayPool();
      orientation = ImageHeaderParserUtils.getOrientation(
          Lists.newArrayList(new ImageHeaderParser[] {new DefaultImageHeaderParser()}),
          inputStream,
          arrayPool);
    } catch (IOException e) {
      orientation = -1;
      UpLog.debug(TAG, "not able to get orientation", e);
    }
    return orientation;
  }

  /**
   * Returns a matrix for translating after applying the EXIF orientation.
   */
  private static Matrix getExifOrientationMatrix(int orientation) {
    Matrix matrix;
    // Each Matrix call uses post, so later steps apply after earlier ones; normal and any
    // unrecognised value return null.
    switch (orientation) {
      case ExifInterface.ORIENTATION_NORMAL:
        return null;
      case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
        // Flip X
        matrix = new Matrix();
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        // PI rotation
        matrix = new Matrix();
        matrix.postRotate(180);
        break;
      case ExifInterface.ORIENTATION_FLIP_VERTICAL:
        // Flip Y
        matrix = new Matrix();
        // A point (x, y) goes to (-x, -y) by the rotation and then to (x, -y) by the mirror,
        // leaving only a vertical flip.
        matrix.postRotate(180);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_TRANSPOSE:
        // - PI/2 and Flip X
        matrix = new Matrix();
        // Rotating by 90 sends (x, y) to (-y, x), and the mirror then gives (y, x), which swaps
        // the axes.
        matrix.postRotate(90);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_90:
        // -PI/2 and -width
        matrix = new Matrix();
        matrix.postRotate(90);
        break;
      case ExifInterface.ORIENTATION_TRANSVERSE:
        // PI/2 and Flip
        matrix = new Matrix();
        // Rotating by 270 sends (x, y) to (y, -x), and the mirror then gives (-y, -x).
        matrix.postRotate(270);
        matrix.postScale(-1f, 1f);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        // PI / 2
        matrix = new Matrix();
        matrix.postRotate(270);
        break;
      default:
        return null;
    }
    return matrix;
  }
}
