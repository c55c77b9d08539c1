/*
 * Editor tool that reads and writes the focus intensity and mode in the shared FocusSettings state
 * model, with FocusToolPanel as its default panel. onCreateView fetches that model from the state
 * handler and caches it in focusSettings, so every getter and setter depends on the view having
 * been created first. Each setter writes its value to the model and then calls invalidatePreview,
 * so the preview is rebuilt with the new setting. Parcelling carries only the base tool state; the
 * settings reference is not written and is fetched again on the next view creation.
 */
package ly.img.android.sdk.tools;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.FocusToolPanel;

/**
 * Editor tool to manipulate the focus intensity and mode ( Settings {@link ly.img.android.sdk.models.state.FocusSettings} ).
 */
public class FocusEditorTool extends AbstractEditorTool {
    public static final Parcelable.Creator<FocusEditorTool> CREATOR = new Parcelable.Creator<FocusEditorTool>() {
        @Override
        public FocusEditorTool createFromParcel(Parcel source) {
            return new FocusEditorTool(source);
        }

        @Override
        public FocusEditorTool[] newArray(int size) {
            return new FocusEditorTool[size];
        }
    };
    /**
     * Null until onCreateView has run; before that, each intensity and mode accessor below throws
     * NullPointerException.
     */
    private FocusSettings focusSettings = null;

    public FocusEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes) {
        super(toolNameRes, iconRes, FocusToolPanel.class);
    }

    public FocusEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes,
                           @NonNull Class<? extends AbstractToolPanel> panelClass) {
        super(toolNameRes, iconRes, panelClass);
    }

    protected FocusEditorTool(Parcel in) {
        super(in);
    }

    /**
     * The value is passed through as given; any clamping or range rule belongs to FocusSettings,
     * not to this tool.
     */
    public void setFocusIntensity(float intensity) {
        focusSettings.setIntensity(intensity);
        focusSettings.invalidatePreview();
    }

    public float getFocusIntensity() {
        return focusSettings.getIntensity();
    }

    @Override
    @NonNull
    protected Class<? extends Settings>[] getSettingsClasses() {
        // Only FocusSettings is named, so this tool declares no other state model as its own.
        return new Class[]{FocusSettings.class};
    }

    @Override
    public final Feature getFeature() {
        return Feature.FOCUS;
    }

    @NonNull
    public MODE getMode() {
        return focusSettings.getMode();
    }

    /**
     * Same write-then-invalidate order as setFocusIntensity; NO_FOCUS is stored like any other
     * mode.
     */
    public void setMode(MODE focusMode) {
        focusSettings.setMode(focusMode);
        focusSettings.invalidatePreview();
    }

    @Override
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        View view = super.onCreateView(parent, stateHandler);
        // Fetched after the base view is created and kept for the accessors, which read through
        // this cached reference.
        focusSettings = getStateHandler().getStateModel(FocusSettings.class);

        return view;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected int getDisplayMode() {
        return 1;
    }

    /**
     * Focus shapes stored in FocusSettings; because getMode is non-null, NO_FOCUS marks the
     * absence of focus instead of a null value.
     */
    public enum MODE {
        /**
         * Focus isn't set
         */
        NO_FOCUS,
        /**
         * Focal point is a circle
         */
        RADIAL,
        /**
         * Focal point is a linear gradient line
         */
        LINEAR
    }
}
