/*
 * Color picker sub-tool for text colors, offering either background or foreground colors from
 * PESDKConfig depending on the color type it was opened for. The chosen color is reported through
 * the callback passed in, tagged with that type.
 */
package ly.img.android.sdk.tools;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.sdk.models.state.PESDKConfig;

public class TextColorSelectionEditorTool extends AbstractColorEditorTool<TextEditorTool.COLOR_TYPE> {


    public static final Parcelable.Creator<TextColorSelectionEditorTool> CREATOR = null;

    /**
     * Package-private and taking the color type first, unlike the sticker picker, which takes the
     * initial color first.
     */
    TextColorSelectionEditorTool(TextEditorTool.COLOR_TYPE colorType,
                                 int initialColor,
                                 OnColorSelected<TextEditorTool.COLOR_TYPE> colorCallback) {
        super(R.string.imgly_tool_name_text_color, colorType, initialColor, colorCallback);
    }


    @NonNull
    @Override
    public List<? extends ColorConfigInterface> getColorConfigs(PESDKConfig config) {
        // colorType is the field set by the base constructor; switching on a null enum value
        // throws NullPointerException.
        switch (colorType) {
            case BACKGROUND:
                return config.getTextBackgroundColors();
            case FOREGROUND:
                return config.getTextForegroundColors();
            default:
                // Any other color type throws, so only BACKGROUND and FOREGROUND pickers can
                // supply colors.
                throw new RuntimeException();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
