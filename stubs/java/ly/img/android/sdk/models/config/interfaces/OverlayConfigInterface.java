package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.constant.BlendMode;

/*
 * Stand-in for the photo-editor SDK's OverlayConfigInterface (the SDK core is not served).
 * An overlay entry: the image, its blend mode and intensity.
 */

public interface OverlayConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    ImageSource getOverlaySource();

    /** The same image as getOverlaySource. */
    default ImageSource getImageSource() {
        return getOverlaySource();
    }

    float getIntensity();

    BlendMode getBlendMode();
}
