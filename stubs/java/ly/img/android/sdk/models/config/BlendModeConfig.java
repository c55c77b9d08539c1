package ly.img.android.sdk.models.config;

import android.os.Parcel;

import ly.img.android.sdk.models.constant.BlendMode;

/*
 * Stand-in for the photo-editor SDK's BlendModeConfig (the SDK core is not served).
 * A blend mode entry of the overlay tool.
 */
public class BlendModeConfig extends AbstractConfig {
    private final BlendMode blendMode;

    public BlendModeConfig(String name, BlendMode blendMode) {
        super(name, null);
        this.blendMode = blendMode;
    }

    protected BlendModeConfig(Parcel in) {
        super(in);
        blendMode = BlendMode.values()[in.readInt()];
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(blendMode.ordinal());
    }

    public static final Creator<BlendModeConfig> CREATOR = new Creator<BlendModeConfig>() {
        @Override
        public BlendModeConfig createFromParcel(Parcel in) {
            return new BlendModeConfig(in);
        }

        @Override
        public BlendModeConfig[] newArray(int size) {
            return new BlendModeConfig[size];
        }
    };
}
