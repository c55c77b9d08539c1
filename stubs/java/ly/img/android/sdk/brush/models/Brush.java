package ly.img.android.sdk.brush.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;

/*
 * Stand-in for the photo-editor SDK's brush model (the SDK core is not served): size (relative to
 * the image's shorter side), hardness and colour of a stroke.
 */
public class Brush implements Parcelable {
    public final float size;
    public final float hardness;
    @ColorInt
    public final int color;

    public Brush(float size, float hardness, @ColorInt int color) {
        this.size = size;
        this.hardness = hardness;
        this.color = color;
    }

    protected Brush(Parcel in) {
        size = in.readFloat();
        hardness = in.readFloat();
        color = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(size);
        dest.writeFloat(hardness);
        dest.writeInt(color);
    }

    public static final Creator<Brush> CREATOR = new Creator<Brush>() {
        @Override
        public Brush createFromParcel(Parcel in) {
            return new Brush(in);
        }

        @Override
        public Brush[] newArray(int size) {
            return new Brush[size];
        }
    };
}
