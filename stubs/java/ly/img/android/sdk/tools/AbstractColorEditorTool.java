package ly.img.android.sdk.tools;

import android.os.Parcel;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import java.util.List;

import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.sdk.models.state.PESDKConfig;

/*
 * Stand-in for the photo-editor SDK's AbstractColorEditorTool (the SDK core is not served).
 * A tool that picks a colour of a colour list for one colour type (e.g. text or background) and
 * reports it to its callback.
 */
public abstract class AbstractColorEditorTool<T> extends AbstractEditorTool {

    /** Hears the colour picked for a colour type. */
    public interface OnColorSelected<T> {
        void onColorSelected(@ColorInt int color, @NonNull T type);
    }

    protected final T colorType;
    @ColorInt
    protected int selectedColor;
    private final OnColorSelected<T> callback;

    protected AbstractColorEditorTool(@StringRes int titleRes, T colorType, @ColorInt int initialColor, OnColorSelected<T> callback) {
        super(titleRes, 0, null);
        this.colorType = colorType;
        this.selectedColor = initialColor;
        this.callback = callback;
    }

    /** The colours to choose from. */
    @NonNull
    public abstract List<? extends ColorConfigInterface> getColorConfigs(PESDKConfig config);

    @ColorInt
    public int getSelectedColor() {
        return selectedColor;
    }

    public void selectColor(@ColorInt int color) {
        selectedColor = color;
        callback.onColorSelected(color, colorType);
    }

    @Override
    public boolean allowsMultiple() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(selectedColor);
    }
}
