package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
/*
 * Stand-in for the photo-editor SDK's ImageFilterInterface (the SDK core is not served).
 * A colour filter entry.
 */

public interface ImageFilterInterface extends DataSourceInterface<AbstractConfig.BindData> {
}
