package ly.img.android.sdk.tools;

import android.os.Parcel;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import ly.img.android.Feature;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.ui.panels.BrushToolPanel;

/*
 * Stand-in for the photo-editor SDK's BrushEditorTool (the SDK core is not served).
 * The drawing tool: while it is open the brush layer takes the touches.
 */
public class BrushEditorTool extends AbstractEditorTool {

    public BrushEditorTool(@StringRes int nameRes, @DrawableRes int iconRes) {
        super(nameRes, iconRes, BrushToolPanel.class);
    }

    protected BrushEditorTool(Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[]{BrushLayerSettings.class};
    }

    @Override
    public Feature getFeature() {
        return Feature.BRUSH;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (getStateHandler() != null) {
            getStateHandler().getSettingsModel(BrushLayerSettings.class).setInEditMode(active);
        }
    }

    public static final Creator<BrushEditorTool> CREATOR = new Creator<BrushEditorTool>() {
        @Override
        public BrushEditorTool createFromParcel(Parcel in) {
            return new BrushEditorTool(in);
        }

        @Override
        public BrushEditorTool[] newArray(int size) {
            return new BrushEditorTool[size];
        }
    };
}
