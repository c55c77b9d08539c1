/*
 * Editor tool that applies an overlay image (backdrop) with an intensity and blend mode through
 * the OverlaySettings state model, with OverlayToolPanel as its default panel. onCreateView caches
 * OverlaySettings, so each accessor needs the view to exist first. Picking an overlay config
 * copies its intensity and blend mode into the settings as well, and each setter ends with
 * invalidatePreview so the preview redraws. getBlendModeConfig maps the current blend mode back to
 * its entry in the PESDKConfig list of blend modes.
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
import ly.img.android.sdk.models.config.BlendModeConfig;
import ly.img.android.sdk.models.config.interfaces.OverlayConfigInterface;
import ly.img.android.sdk.models.constant.BlendMode;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.PESDKConfig;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.OverlayToolPanel;

/**
 * Editor tool to manipulate and set an overlay.
 */
public class OverlayEditorTool extends AbstractEditorTool {
    public static final Parcelable.Creator<OverlayEditorTool> CREATOR = new Parcelable.Creator<OverlayEditorTool>() {
        @Override
        public OverlayEditorTool createFromParcel(Parcel source) {
            return new OverlayEditorTool(source);
        }

        @Override
        public OverlayEditorTool[] newArray(int size) {
            return new OverlayEditorTool[size];
        }
    };

    /**
     * Set in onCreateView; null before it, so the accessors below throw NullPointerException if
     * used earlier.
     */
    private OverlaySettings overlaySettings;


    @NonNull
    @Override
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[]{OverlaySettings.class};
    }

    public OverlayEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes) {
        super(toolNameRes, iconRes, OverlayToolPanel.class);
    }

    public OverlayEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes, @NonNull Class<? extends AbstractToolPanel> panelClass) {
        super(toolNameRes, iconRes, panelClass);
    }


    @Override
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        View view = super.onCreateView(parent, stateHandler);
        overlaySettings = getStateHandler().getStateModel(OverlaySettings.class);

        return view;
    }

    @Override
    public Feature getFeature() {
        return Feature.OVERLAY;
    }

    public void setBlendMode(@NonNull BlendMode blendMode) {
        overlaySettings.setBlendMode(blendMode);
        overlaySettings.invalidatePreview();
    }

    /**
     * Scans the configured blend modes in order and returns the first entry whose mode is the same
     * constant as the current one.
     */
    public BlendModeConfig getBlendModeConfig() {
        PESDKConfig pesdkConfig = getStateHandler().getStateModel(PESDKConfig.class);
        BlendMode currentMode = overlaySettings.getBlendMode();

        for (BlendModeConfig item : pesdkConfig.getBlendModes()) {
            if (item.getBlendMode() == currentMode) {
                return item;
            }
        }

        // Reached when the configured list has no entry for the current mode, including when the
        // list is empty.
        return null;
    }

    /**
     * Choosing an overlay overwrites intensity and blend mode with the config's defaults, so
     * earlier user adjustments to either are replaced.
     */
    public void setOverlayConfig(@NonNull OverlayConfigInterface overlayConfig) {
        overlaySettings.setBackdrop(overlayConfig);
        overlaySettings.setIntensity(overlayConfig.getIntensity());
        // All three values are written before one invalidatePreview, so the preview is rebuilt
        // once with the full new state.
        overlaySettings.setBlendMode(overlayConfig.getBlendMode());
        overlaySettings.invalidatePreview();
    }

    public OverlayConfigInterface getOverlayConfig() {
        return overlaySettings.getBackdrop();
    }

    /**
     * Changes only the intensity; the backdrop and blend mode stay as they are.
     */
    public void setOverlayIntensity(float intensity) {
        overlaySettings.setIntensity(intensity);
        overlaySettings.invalidatePreview();
    }

    public float getOverlayIntensity() {
        return overlaySettings.getIntensity();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected OverlayEditorTool(Parcel in) {
        super(in);
    }

    @Override
    protected int getDisplayMode() {
        return 1;
    }
}
