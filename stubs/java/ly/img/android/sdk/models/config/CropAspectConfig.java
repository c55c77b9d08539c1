package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

import java.math.BigDecimal;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.CropViewHolder;

/*
 * Stand-in for the photo-editor SDK's CropAspectConfig (the SDK core is not served).
 * A crop ratio entry (width : height) or free cropping (ratio null).
 */
public class CropAspectConfig extends AbstractConfig implements AspectConfigInterface {

    private final BigDecimal aspect;

    /** A fixed ratio width:height. */
    public CropAspectConfig(String identifier, String name, int width, int height) {
        super(name, null);
        this.identifier = identifier;
        this.aspect = new BigDecimal(width).divide(new BigDecimal(height), 10, BigDecimal.ROUND_HALF_UP);
    }

    /** Free cropping, named by a string resource. */
    public CropAspectConfig(String identifier, @StringRes int nameRes) {
        super(nameRes);
        this.identifier = identifier;
        this.aspect = null;
    }

    protected CropAspectConfig(Parcel in) {
        super(in);
        String value = in.readString();
        this.aspect = value != null ? new BigDecimal(value) : null;
    }

    @Override
    public BigDecimal getAspect() {
        return aspect != null ? aspect : BigDecimal.ONE;
    }

    @Override
    public boolean isFreeCrop() {
        return aspect == null;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.imgly_list_item_crop;
    }

    @NonNull
    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(@NonNull View view, boolean isPrimary) {
        return new CropViewHolder(view);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CropAspectConfig)) {
            return false;
        }
        CropAspectConfig that = (CropAspectConfig) o;
        return aspect == null ? that.aspect == null : that.aspect != null && aspect.compareTo(that.aspect) == 0;
    }

    @Override
    public int hashCode() {
        return aspect != null ? aspect.stripTrailingZeros().hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(aspect != null ? aspect.toPlainString() : null);
    }

    public static final Creator<CropAspectConfig> CREATOR = new Creator<CropAspectConfig>() {
        @Override
        public CropAspectConfig createFromParcel(Parcel in) {
            return new CropAspectConfig(in);
        }

        @Override
        public CropAspectConfig[] newArray(int size) {
            return new CropAspectConfig[size];
        }
    };
}
