package ly.img.android.sdk.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import ly.img.android.PESDK;
import ly.img.android.sdk.models.ImageSize;

/*
 * Stand-in for the photo-editor SDK's ImageSource (the SDK core is not served).
 * An image given by a drawable resource: decoded (bitmap resources) or drawn (other drawables,
 * e.g. shapes) into a bitmap on demand.
 */
public class ImageSource implements Parcelable {
    private static final String TAG = "ImageSource";

    @DrawableRes
    private final int resourceId;

    private ImageSource(@DrawableRes int resourceId) {
        this.resourceId = resourceId;
    }

    public static ImageSource create(@DrawableRes int resourceId) {
        return new ImageSource(resourceId);
    }

    @DrawableRes
    public int getResourceId() {
        return resourceId;
    }

    @Nullable
    private Drawable getDrawable() {
        if (resourceId == 0) {
            return null;
        }
        try {
            return PESDK.getAppResource().getDrawable(resourceId, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "Missing drawable " + resourceId, e);
            return null;
        }
    }

    /** The image at its own size. */
    @Nullable
    public Bitmap getBitmap() {
        return getBitmap(new int[0]);
    }

    /** The image drawn in the given drawable state (e.g. enabled). */
    @Nullable
    public Bitmap getBitmap(int[] stateSet) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && stateSet.length == 0) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        drawable.setState(stateSet);
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        return draw(drawable, width, height);
    }

    /** The image scaled to fit width x height (exactly that size if exact). */
    @Nullable
    public Bitmap getBitmap(int width, int height, boolean exact) {
        Drawable drawable = getDrawable();
        if (drawable == null || width <= 0 || height <= 0) {
            return null;
        }
        int w = width;
        int h = height;
        if (!exact && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            float scale = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
            w = Math.max(1, Math.round(drawable.getIntrinsicWidth() * scale));
            h = Math.max(1, Math.round(drawable.getIntrinsicHeight() * scale));
        }
        return draw(drawable, w, h);
    }

    private static Bitmap draw(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The image's pixel size (EMPTY when unknown). */
    @NonNull
    public ImageSize getSize() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return ImageSize.EMPTY;
        }
        return new ImageSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
    }

    /** Logs when a bitmap resource would be scaled for the screen density (frames need exact pixels). */
    public void logErrorIfScaledResource() {
        if (resourceId == 0) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(PESDK.getAppResource(), resourceId, options);
        if (options.inDensity != 0 && options.inTargetDensity != 0 && options.inDensity != options.inTargetDensity) {
            Log.e(TAG, "Resource " + resourceId + " is scaled from density " + options.inDensity + "; put it in drawable-nodpi");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageSource && ((ImageSource) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceId);
    }

    public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel in) {
            return new ImageSource(in.readInt());
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
