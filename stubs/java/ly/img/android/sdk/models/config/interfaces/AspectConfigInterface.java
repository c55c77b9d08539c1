package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import java.math.BigDecimal;

/*
 * Stand-in for the photo-editor SDK's AspectConfigInterface (the SDK core is not served).
 * A crop aspect entry: the ratio (width / height) or free cropping.
 */

public interface AspectConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    /** width / height; for free crop a nominal 1. */
    BigDecimal getAspect();

    boolean isFreeCrop();
}
