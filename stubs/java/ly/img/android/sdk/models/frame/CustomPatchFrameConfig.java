package ly.img.android.sdk.models.frame;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import ly.img.android.sdk.decoder.ImageSource;

/*
 * Stand-in for the photo-editor SDK's CustomPatchFrameConfig (the SDK core is not served): a frame
 * drawn from one image stretched along the image border, its width relative to the image's shorter
 * side.
 */
public class CustomPatchFrameConfig implements Parcelable {
    @Nullable
    private final ImageSource image;
    private final float relativeWidth;

    public CustomPatchFrameConfig(@Nullable ImageSource image, float relativeWidth) {
        this.image = image;
        this.relativeWidth = relativeWidth;
    }

    protected CustomPatchFrameConfig(Parcel in) {
        image = in.readParcelable(ImageSource.class.getClassLoader());
        relativeWidth = in.readFloat();
    }

    @Nullable
    public ImageSource getImage() {
        return image;
    }

    public float getRelativeWidth() {
        return relativeWidth;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomPatchFrameConfig)) {
            return false;
        }
        CustomPatchFrameConfig other = (CustomPatchFrameConfig) o;
        return relativeWidth == other.relativeWidth && (image == null ? other.image == null : image.equals(other.image));
    }

    @Override
    public int hashCode() {
        return (image != null ? image.hashCode() : 0) * 31 + Float.floatToIntBits(relativeWidth);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(image, flags);
        dest.writeFloat(relativeWidth);
    }

    public static final Creator<CustomPatchFrameConfig> CREATOR = new Creator<CustomPatchFrameConfig>() {
        @Override
        public CustomPatchFrameConfig createFromParcel(Parcel in) {
            return new CustomPatchFrameConfig(in);
        }

        @Override
        public CustomPatchFrameConfig[] newArray(int size) {
            return new CustomPatchFrameConfig[size];
        }
    };
}
