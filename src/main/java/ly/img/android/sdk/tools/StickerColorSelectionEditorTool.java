/*
 * Color picker sub-tool for sticker colors, opened by StickerEditorTool for both its tint and ink
 * color types. The colors offered come from the sticker color list in PESDKConfig, and the chosen
 * color is reported through the callback passed in.
 */
package ly.img.android.sdk.tools;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.sdk.models.state.PESDKConfig;

public class StickerColorSelectionEditorTool extends AbstractColorEditorTool<StickerEditorTool.COLOR_TYPE> {


    public static final Parcelable.Creator<TextColorSelectionEditorTool> CREATOR = null;

    /**
     * Package-private, so it is created only from this package, where StickerEditorTool builds it
     * with the current color and a callback.
     */
    StickerColorSelectionEditorTool(int initialColor,
                                    OnColorSelected<StickerEditorTool.COLOR_TYPE> colorCallback,
                                    StickerEditorTool.COLOR_TYPE colorType) {
        super(R.string.imgly_tool_name_text_color, colorType, initialColor, colorCallback);
    }


    @NonNull
    @Override
    public List<? extends ColorConfigInterface> getColorConfigs(PESDKConfig config) {
        return config.getStickerColors();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
