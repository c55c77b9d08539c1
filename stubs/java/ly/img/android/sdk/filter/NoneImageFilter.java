package ly.img.android.sdk.filter;

import android.os.Parcel;

import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;

/*
 * Stand-in for the photo-editor SDK's NoneImageFilter (the SDK core is not served): "no filter".
 */
public class NoneImageFilter extends AbstractConfig implements ImageFilterInterface {

    public NoneImageFilter() {
        super((String) null, null);
        identifier = "imgly_filter_none";
    }

    protected NoneImageFilter(Parcel in) {
        super(in);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NoneImageFilter;
    }

    @Override
    public int hashCode() {
        return NoneImageFilter.class.hashCode();
    }

    public static final Creator<NoneImageFilter> CREATOR = new Creator<NoneImageFilter>() {
        @Override
        public NoneImageFilter createFromParcel(Parcel in) {
            return new NoneImageFilter(in);
        }

        @Override
        public NoneImageFilter[] newArray(int size) {
            return new NoneImageFilter[size];
        }
    };
}
