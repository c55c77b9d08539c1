package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.AbstractConfig;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.sdk.decoder.ImageSource;

/*
 * Stand-in for the photo-editor SDK's StickerConfigInterface (the SDK core is not served).
 * A sticker entry (image or text).
 */

public interface StickerConfigInterface extends DataSourceInterface<AbstractConfig.BindData> {
    enum STICKER_TYPE {
        IMAGE, TEXT
    }

    @NonNull
    STICKER_TYPE getStickerType();

    /** The sticker image; text stickers have none. */
    @Nullable
    ImageSource getStickerSource();
}
