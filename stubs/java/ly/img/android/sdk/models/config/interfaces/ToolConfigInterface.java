package ly.img.android.sdk.models.config.interfaces;

import android.os.Parcelable;

/*
 * Stand-in for the photo-editor SDK's ToolConfigInterface (the SDK core is not served).
 * An entry of the editor's tool list (the tools themselves).
 */
public interface ToolConfigInterface extends Parcelable {
    String getTitle();

    int getIconResource();
}
