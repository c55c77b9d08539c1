package ly.img.android.sdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for the photo-editor SDK's BitmapFactoryUtils (the SDK core is not served): decoding
 * with subsampling to a size limit.
 */
public class BitmapFactoryUtils {
    /** A 1x1 transparent bitmap for "nothing loaded yet". */
    public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Decodes the file with its longer side at most maxSize (subsampled, then scaled down unless
     * only the subsampling is wanted), turned upright by its EXIF orientation if rotate.
     */
    @Nullable
    public static Bitmap decodeFile(String path, int maxSize, boolean exactSize, boolean rotate) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), maxSize);
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        if (exactSize && maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        if (rotate) {
            int degrees = readExifRotation(path);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(degrees);
                Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (turned != bitmap) {
                    bitmap.recycle();
                }
                bitmap = turned;
            }
        }
        return bitmap;
    }

    /** Decodes a file through a stream of it (null when it cannot be read). */
    @Nullable
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /** The rotation (0, 90, 180, 270) the EXIF orientation of the file asks for. */
    public static int readExifRotation(String path) {
        try (InputStream in = new FileInputStream(path)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    @Nullable
    public static Bitmap decodeResource(Resources resources, @DrawableRes int resourceId) {
        return BitmapFactory.decodeResource(resources, resourceId);
    }

    /** Decodes a resource subsampled so it is not much larger than width x height. */
    @Nullable
    public static Bitmap decodeSampledResource(Resources resources, @DrawableRes int resourceId, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.min(sampleSize(bounds.outWidth, width), sampleSize(bounds.outHeight, height));
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    private static int sampleSize(int size, int maxSize) {
        int sample = 1;
        if (maxSize <= 0) {
            return 1;
        }
        while (size / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }
}
