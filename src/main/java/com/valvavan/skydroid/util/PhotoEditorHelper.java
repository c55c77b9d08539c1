package com.valvavan.skydroid.util;

import android.support.v4.util.Pair;

import com.google.common.collect.Sets;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

import java.util.Set;

/**
 * Utility class that contains functions to check restrictions
 * before documents are edited.
 */
public final class PhotoEditorHelper {

  /**
   * Compared case-insensitively.
   */
  private static final String HEIC_MIME_TYPE = "image/heic";

  /**
   * 20 * MEGAPIXEL gives 20,000,000 pixels.
   */
  private static final int MEGAPIXEL = 1000000;

  /**
   * Max area in pixels for a photo or version to be editable.
   * Photos or versions larger than this max will need to be
   * replaced with a smaller version for editing.
   */
  private static final double MAX_IMAGE_AREA = 20 * MEGAPIXEL;

  /**
   * Mime types that the photo editor supports.
   */
  private static final Set<String> SUPPORTED_MIME_TYPES = Sets.newHashSet(
      "image/jpeg",
      "image/png"
  );

  /**
   * TAG for logging.
   */
  private static String TAG = "PhotoEditorHelper";


  private PhotoEditorHelper() {}

  /**
   * Checks if the <code>DocumentItem</code> is stored in HEIC format.
   *
   * @param doc document
   * @return True if the document is stored in HEIC format, otherwise false.
   */
  public static boolean isHeic(DocumentItem doc) {
    if (doc != null) {
      String mimeType = doc.getMimeType();
      return HEIC_MIME_TYPE.equalsIgnoreCase(mimeType);
    }
    return false;
  }

  /**
   * Checks if a version for a given document must be converted to
   * a JPEG before it is editable. This is based solely on the
   * versions mime type and does not consider the dimension of the version.
   *
   * @param doc document.
   * @return true If conversion is needed, otherwise false.
   */
  public static boolean needsConversion(DocumentItem doc) {
    if (doc != null) {
      String mimeType = doc.getMimeType();
      if (mimeType != null) {
        mimeType = mimeType.toLowerCase();
      }
      if (mimeType == null) {
        return false;
      }
      // HEIC is not in the supported set but is still excluded here. A null mime type also never
      // needs conversion.
      return !SUPPORTED_MIME_TYPES.contains(mimeType) && !isHeic(doc);
    }
    return false;
  }

  /**
   * Checks if a version for a given document must be resized before
   * it is editable.
   *
   * @param doc document
   * @return true if the version must be resized, otherwise false.
   */
  public static boolean needsResize(DocumentItem doc) {
    if (doc != null) {
      return isAboveMaxArea(doc.getImageWidth(), doc.getImageHeight());
    }
    return false;
  }

  /**
   * Non-positive dimensions never count as oversized. The comparison is strict: 5000x4000 =
   * 20,000,000 passes, while 5001x4000 is above.
   */
  private static boolean isAboveMaxArea(int width, int height) {
    if (width <= 0 || height <= 0) return false;
    return width * height > MAX_IMAGE_AREA;
  }

  /**
   * Dimensions at or under the maximum area come back unchanged.
   */
  public static Pair<Integer, Integer> getScaledImageSize(int width, int height) {
    if (isAboveMaxArea(width, height)) {
      Pair<Integer, Integer> start = new Pair<>(0, 0);
      Pair<Integer, Integer> end = new Pair<>(width, height);
      return findScaledSize(start, end);
    } else {
      return new Pair<>(width, height);
    }
  }

  /**
   * Narrows toward an area strictly between 0.95 and 1.0 of the maximum, that is between
   * 19,000,000 and 20,000,000. Each step moves a quarter of the way from start to the last
   * oversized size. An oversized result lowers the upper bound; any other result raises start. The
   * loop also stops when either side reaches 1.
   */
  private static Pair<Integer, Integer> findScaledSize(Pair<Integer, Integer> start,
                                                    Pair<Integer, Integer> end) {
    UpLog.debug(TAG, "getTransformedImageSize for start [" + start + "], end [" + end + "]");
    Pair<Integer, Integer> previousEnd = end;
    // end is the original oversized size on entry, so the loop runs at least once.
    while ((end.first * end.second >= MAX_IMAGE_AREA ||
        end.first * end.second <= .95 * MAX_IMAGE_AREA) && end.first > 1 && end.second > 1) {
      end = interpolateSize(start, previousEnd);
      if (isAboveMaxArea(end.first, end.second)) {
        previousEnd = end;
      } else {
        start = end;
      }
    }
    return end;
  }

  /**
   * Both axes move by the same fraction, so the aspect ratio is kept apart from integer
   * truncation. For example, start (0,0) and end (8000,6000) give (2000,1500).
   */
  private static Pair<Integer, Integer> interpolateSize(Pair<Integer, Integer> start,
                                                     Pair<Integer, Integer> end) {
    return new Pair<>(start.first + (end.first - start.first) / 4,
        start.second + (end.second - start.second) / 4);
  }
}
