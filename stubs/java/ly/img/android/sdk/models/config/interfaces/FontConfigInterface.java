package ly.img.android.sdk.models.config.interfaces;

import ly.img.android.sdk.models.config.FontConfig;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;

/*
 * Stand-in for the photo-editor SDK's FontConfigInterface (the SDK core is not served).
 * A font entry: its typeface, title and list layouts.
 */

public interface FontConfigInterface extends DataSourceInterface<FontConfig.FontBindData> {
    String getIdentifier();

    @Nullable
    Typeface getTypeface();

    String getTitle();

    boolean isSelected();

    void setSelected(boolean selected);

    @LayoutRes
    int getBigLayout();

    @Override
    default int getVerticalLayout() {
        return getBigLayout();
    }
}
