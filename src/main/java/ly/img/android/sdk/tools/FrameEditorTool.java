/*
 * Editor tool that selects a frame and its scale through the FrameSettings state model, and lists
 * the frame configs that fit the image's current aspect. onCreateView caches FrameSettings, while
 * LayerListSettings is fetched lazily on first use, so the frame getters and setters need the view
 * to exist but removeFrameLayers only needs a state handler. getFramesForCurrentAspect reads the
 * aspect from TransformSettings and hands it to getFramesForAspect, which filters the frame
 * configs from the tool config. Turning the tool on or off refreshes the preview once
 * FrameSettings is known.
 */
package ly.img.android.sdk.tools;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ly.img.android.Feature;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.FrameToolPanel;

/**
 * Editor tool to manipulate a frame.
 */
public class FrameEditorTool extends AbstractEditorTool {
    public static final Parcelable.Creator<FrameEditorTool> CREATOR = new Parcelable.Creator<FrameEditorTool>() {
        @Override
        public FrameEditorTool createFromParcel(Parcel source) {
            return new FrameEditorTool(source);
        }

        @Override
        public FrameEditorTool[] newArray(int size) {
            return new FrameEditorTool[size];
        }
    };

    /**
     * Set in onCreateView; null before that, so getFrameConfig, setFrameConfig, getFrameScale and
     * setFrameScale need the view to exist.
     */
    private FrameSettings frameSettings;
    /**
     * Cache for getLayerListSettings; filled on first access rather than in onCreateView.
     */
    private LayerListSettings layerListSettings;

    public FrameEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes) {
        super(toolNameRes, iconRes, FrameToolPanel.class);
    }

    public FrameEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes, @NonNull Class<? extends AbstractToolPanel> panelClass) {
        super(toolNameRes, iconRes, panelClass);
    }

    protected FrameEditorTool(Parcel in) {
        super(in);
    }

    @NonNull
    @Override
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[]{FrameSettings.class};
    }

    @Override
    public final Feature getFeature() {
        return Feature.FRAME;
    }

    public FrameConfigInterface getFrameConfig() {
        return frameSettings.getFrameConfig();
    }

    public void setFrameConfig(FrameConfigInterface frameConfig) {
        // Unlike setActive, these setters do not call invalidatePreview themselves.
        frameSettings.setFrameConfig(frameConfig);
    }

    public float getFrameScale() {
        return frameSettings.getFrameScale();
    }

    public void setFrameScale(float frameScale) {
        frameSettings.setFrameScale(frameScale);
    }

    @Override
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        View view = super.onCreateView(parent, stateHandler);
        frameSettings = getStateHandler().getStateModel(FrameSettings.class);
        return view;
    }

    /**
     * Removes every layer in the layer list that is a FrameSettings instance, leaving all other
     * layers in place.
     */
    public void removeFrameLayers() {
        LayerListSettings layerListSettings = getLayerListSettings();
        // The loop walks a copy of the layer list, so removeLayer can change the real list without
        // disturbing the iteration.
        ArrayList<LayerListSettings.LayerSettings> layers = new ArrayList<>(layerListSettings.getLayers());
        for (LayerListSettings.LayerSettings layer : layers) {
            if (layer instanceof FrameSettings) {
                getLayerListSettings().removeLayer(layer);
            }
        }
    }

    protected LayerListSettings getLayerListSettings() {
        // Lazy lookup: the first call asks the state handler for the model and later calls reuse
        // it.
        if (layerListSettings == null) {
            layerListSettings = getStateHandler().getStateModel(LayerListSettings.class);
        }

        return layerListSettings;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);

        // The guard skips invalidation when setActive runs before onCreateView has fetched
        // FrameSettings.
        if (frameSettings != null) {
            frameSettings.invalidatePreview();
        }
    }

    /**
     * Uses the aspect currently chosen in TransformSettings, so the result changes when the crop
     * aspect changes.
     */
    public ArrayList<FrameConfigInterface> getFramesForCurrentAspect() {
        TransformSettings transformSettings = getStateHandler().getStateModel(TransformSettings.class);
        AspectConfigInterface aspectConfigInterface = transformSettings.getAspectConfig();
        return getFramesForAspect(aspectConfigInterface);
    }

    /**
     * Returns a new list in the same order as the configured frames; an empty config list yields
     * an empty result.
     */
    public ArrayList<FrameConfigInterface> getFramesForAspect(AspectConfigInterface aspectConfig) {
        ArrayList<FrameConfigInterface> arrayList = new ArrayList<>();
        for (FrameConfigInterface itemModelInterface : getConfig().getFrameConfigs()) {
            // A frame is kept if any one test passes, so folders and the empty entry always stay
            // listed; for example a frame whose aspect differs but which ignores aspect is still
            // included.
            if (itemModelInterface.isFolder() || itemModelInterface.isEmpty() || itemModelInterface.hasSameAspect(aspectConfig) ||
                    itemModelInterface.ignoresAspect()) {
                arrayList.add(itemModelInterface);
            }
        }

        return arrayList;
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

}
