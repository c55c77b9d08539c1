package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import java.util.List;

/*
 * Stand-in for the photo-editor SDK's StickerListConfigInterface (the SDK core is not served).
 * A sticker category with its stickers.
 */

public interface StickerListConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    List<? extends StickerConfigInterface> getStickerList();
}
