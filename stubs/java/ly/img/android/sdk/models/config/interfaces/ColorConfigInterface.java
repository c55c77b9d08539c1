package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import android.support.annotation.ColorInt;

/*
 * Stand-in for the photo-editor SDK's ColorConfigInterface (the SDK core is not served).
 * A colour entry of a colour list.
 */

public interface ColorConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    @ColorInt
    int getColor();
}
