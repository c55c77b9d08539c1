/*
 * Editor tool for adding, selecting and changing sticker layers, both image stickers and text
 * stickers, held in the LayerListSettings state model. Most methods act on the layer currently
 * selected in that list, found through getStickerLayer or getImageStickerLayer, and do nothing
 * when no matching layer is selected. Changes end with commitChanges or saveToHistory from the
 * base tool, and option panels are opened as further tools or sub-tools through EditorMenuState.
 * onCreateView registers this tool as a state listener and setActive unregisters it, while the
 * layer list, the remembered layer and the selected index travel through the Parcel in a fixed
 * order.
 */
package ly.img.android.sdk.tools;

import android.graphics.ColorMatrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ly.img.android.Feature;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.ImageStickerLayerSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.StickerToolPanel;

/**
 * Editor tool to add and modify sticker layers (image or text). The layer of the current active
 * sticker is held in {@code layerSettings}.
 */
public class StickerEditorTool extends AbstractEditorTool {
    public static final Parcelable.Creator<StickerEditorTool> CREATOR = new Parcelable.Creator<StickerEditorTool>() {
        @Override
        public StickerEditorTool createFromParcel(Parcel source) {
            return new StickerEditorTool(source);
        }

        @Override
        public StickerEditorTool[] newArray(int size) {
            return new StickerEditorTool[size];
        }
    };
    /**
     * Layer remembered when the view was created or, in subclasses, after a sticker was added; the
     * accessors below read the live selection instead.
     */
    protected LayerListSettings.LayerSettings layerSettings = null;
    private LayerListSettings layerListSettings;
    /**
     * Index kept for the panel; this class only stores and parcels it and never checks it against
     * the layer list.
     */
    private int selectedIndex = 0;

    public StickerEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes) {
        super(toolNameRes, iconRes, StickerToolPanel.class);
    }

    public StickerEditorTool(@StringRes int toolNameRes, @DrawableRes int iconRes,
                             @NonNull Class<? extends AbstractToolPanel> panelClass) {
        super(toolNameRes, iconRes, panelClass);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other breaks restoring.
     */
    protected StickerEditorTool(Parcel in) {
        super(in);
        layerListSettings = in.readParcelable(LayerListSettings.class.getClassLoader());
        layerSettings = in.readParcelable(LayerListSettings.LayerSettings.class.getClassLoader());
        selectedIndex = in.readInt();
    }

    @Override
    public boolean allowsMultiple() {
        // Only one instance of this tool is allowed at a time, while StickerOptionsEditorTool
        // returns true.
        return false;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected int getDisplayMode() {
        return 1;
    }

    @Override
    public Feature getFeature() {
        return Feature.STICKER;
    }

    @NonNull
    @Override
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[]{LayerListSettings.class};
    }

    @Override
    protected void onRelease() {
        // Only subclasses pass the release on to the base tool.
        if (this.getClass() == StickerEditorTool.class) {
            return;
        }
        super.onRelease();
    }

    @Override
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        View view = super.onCreateView(parent, stateHandler);
        // Takes whatever layer is selected now, which may be null or a non-sticker layer.
        layerSettings = getLayerListSettings().getSelectedLayer();

        // Each view creation registers the listener again; setActive unregisters it before the
        // base class handles the state change.
        stateHandler.registerListener(this);

        return view;
    }

    /**
     * Returns null when no state handler is attached yet; callers that dereference the result
     * right away need the handler to exist.
     */
    protected LayerListSettings getLayerListSettings() {
        if (layerListSettings == null) {
            StateHandler stateHandler = getStateHandler();
            if (stateHandler == null) {
                return null;
            }

            layerListSettings = stateHandler.getStateModel(LayerListSettings.class);
        }

        return layerListSettings;
    }

    @Override
    public void setActive(boolean active) {
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            stateHandler.unregisterListener(this);
        }
        super.setActive(active);

        LayerListSettings settings = getLayerListSettings();
        // The selection is cleared only when the tool now current in EditorMenuState is exactly
        // EditorToolMenu; the class test is by equality, so a subclass of EditorToolMenu does not
        // clear it.
        if (settings != null && EditorToolMenu.class.equals(getEditorMenuState().getCurrentTool().getClass())) {
            settings.setSelectedLayer(null);
        }
    }

    @MainThread
    public void addImageSticker(ImageStickerConfig imageStickerConfig) {
        ImageStickerLayerSettings stickerLayerSettings = new ImageStickerLayerSettings(imageStickerConfig);
        getLayerListSettings().addLayer(stickerLayerSettings);
        getLayerListSettings().setSelectedLayer(stickerLayerSettings);

        commitChanges();
    }

    @MainThread
    public void addTextSticker(TextStickerConfig textStickerConfig) {
        TextLayerSettings textLayerSettings = new TextLayerSettings(textStickerConfig);
        getLayerListSettings().addLayer(textLayerSettings);
        getLayerListSettings().setSelectedLayer(textLayerSettings);

        commitChanges();
    }

    @MainThread
    public void openImageStickerOptions(ImageStickerConfig imageStickerConfig) {
        getEditorMenuState().openTool(new StickerOptionsEditorTool(imageStickerConfig));
    }

    @MainThread
    public void openTextOptions(TextStickerConfig textStickerConfig) {
        getEditorMenuState().openTool(new TextOptionsEditorTool(textStickerConfig));
    }

    @Nullable
    public ImageStickerConfig getImageStickerConfig() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            StickerConfigInterface sCI = stickerLayerSettings.getStickerConfig();
            if (sCI instanceof ImageStickerConfig) {
                return (ImageStickerConfig) sCI;
            }
        }

        return null;
    }

    /**
     * Searches from the end of the layer list to the start and returns the config of the first
     * sticker layer whose config class equals configClass exactly; for layers with configs [Image,
     * Text, Image] and ImageStickerConfig.class, the last layer's config is returned.
     */
    public <StickerConfig> StickerConfig findStickerConfig(Class<? extends StickerConfigInterface> configClass) {
        List<LayerListSettings.LayerSettings> layers = getLayerListSettings().getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            LayerListSettings.LayerSettings layerSettings = layers.get(i);
            if (layerSettings instanceof StickerLayerSettings) {
                StickerLayerSettings stickerLayerSettings = (StickerLayerSettings) layerSettings;
                // Exact class match, so a config that is a subclass of configClass is skipped; the
                // cast to the type parameter is unchecked.
                if (configClass.equals(stickerLayerSettings.getStickerConfig().getClass())) {
                    return (StickerConfig) stickerLayerSettings.getStickerConfig();
                }
            }
        }

        return null;
    }

    protected EditorMenuState getEditorMenuState() {
        return getStateHandler().getStateModel(EditorMenuState.class);
    }

    /**
     * Silently ignored when no sticker layer is selected, and unlike the alpha and color setters
     * it does not commit.
     */
    public void setStickerConfig(StickerConfigInterface stickerConfig) {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            stickerLayerSettings.setStickerConfig(stickerConfig);
        }
    }

    public void setColorMatrix(ColorMatrix colorMatrix) {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            stickerLayerSettings.setColorMatrix(colorMatrix);
        }
    }

    /**
     * Returns -1 as a sentinel when no sticker layer is selected.
     */
    public int getStickerColorIndex() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            return stickerLayerSettings.getColorIndex();
        }

        return -1;
    }

    /**
     * Also -1 when no sticker layer is selected.
     */
    public int getStickerOpacity() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            return stickerLayerSettings.getOpacity();
        }

        return -1;
    }

    /**
     * Goes back through EditorMenuState to the StickerEditorTool entry instead of opening a new
     * one.
     */
    public void returnToStickerTool() {
        getEditorMenuState().returnToTool(StickerEditorTool.class);
    }

    /**
     * The new picker starts at currentColor and reports through callback tagged TINT, so one
     * callback can serve both color types.
     */
    public void openTintColorSelection(int currentColor, AbstractColorEditorTool.OnColorSelected<COLOR_TYPE> callback) {
        StickerColorSelectionEditorTool colorEditorTool = new StickerColorSelectionEditorTool(currentColor, callback, COLOR_TYPE.TINT);
        getEditorMenuState().openSubTool(colorEditorTool);
    }

    public void openInkColorSelection(int currentColor, AbstractColorEditorTool.OnColorSelected<COLOR_TYPE> callback) {
        StickerColorSelectionEditorTool colorEditorTool = new StickerColorSelectionEditorTool(currentColor, callback, COLOR_TYPE.INK);
        getEditorMenuState().openSubTool(colorEditorTool);
    }

    /**
     * Commits even when no sticker layer is selected and nothing changed.
     */
    public void setStickerAlpha(int alpha) {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            stickerLayerSettings.setAlpha(alpha);
        }
        commitChanges();
    }

    public void setStickerColor(int color) {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            stickerLayerSettings.setColor(color);
        }
        commitChanges();
    }

    /**
     * Reads the live selection each time, so the result follows selection changes made elsewhere.
     */
    @Nullable
    public StickerLayerSettings getStickerLayer() {
        LayerListSettings.LayerSettings layerSettings = getLayerListSettings().getSelectedLayer();
        if (layerSettings instanceof StickerLayerSettings) {
            return (StickerLayerSettings) layerSettings;
        }

        return null;
    }

    /**
     * Narrower than getStickerLayer: text layers give null here, so the size and rotation methods
     * below apply only to image stickers.
     */
    @Nullable
    public ImageStickerLayerSettings getImageStickerLayer() {
        LayerListSettings.LayerSettings layerSettings = getLayerListSettings().getSelectedLayer();
        if (layerSettings instanceof ImageStickerLayerSettings) {
            return (ImageStickerLayerSettings) layerSettings;
        }

        return null;
    }

    /**
     * true enables and false disables the mirror on the selected layer, then commits in either
     * case.
     */
    public void setStickerMirrored(boolean mirrored) {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            if (mirrored) {
                stickerLayerSettings.enableMirror();
            } else {
                stickerLayerSettings.disableMirror();
            }
        }
        commitChanges();
    }

    /**
     * Removes the selected sticker like deleteStickerLayer, but records the change through
     * saveToHistory instead of commitChanges; nothing happens when no sticker is selected.
     */
    public void detachStickerLayer() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            getLayerListSettings().removeLayer(stickerLayerSettings);
            saveToHistory();
        }
    }

    /**
     * Width, height and rotation setters change an image sticker only and do not commit.
     */
    public void setStickerWidth(float stickerWidth) {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            imageStickerLayer.setWidth(stickerWidth);
        }
    }

    public void setStickerRotation(float angle) {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            imageStickerLayer.setRotation(angle);
        }
    }

    public void setStickerHeight(float stickerHeight) {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            imageStickerLayer.setHeight(stickerHeight);
        }
    }

    public float getStickerWidth() {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            return imageStickerLayer.getWidth();
        }
        // POSITIVE_INFINITY is the sentinel for no selected image sticker, here and in the height
        // and rotation getters.
        return Float.POSITIVE_INFINITY;
    }

    public float getStickerHeight() {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            return imageStickerLayer.getHeight();
        }
        return Float.POSITIVE_INFINITY;
    }

    public float getStickerRotation() {
        ImageStickerLayerSettings imageStickerLayer = getImageStickerLayer();
        if (imageStickerLayer != null) {
            return imageStickerLayer.getRotation();
        }
        return Float.POSITIVE_INFINITY;
    }

    public void deleteStickerLayer() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            getLayerListSettings().removeLayer(stickerLayerSettings);
            commitChanges();
        }
    }

    /**
     * Sets the sticker angle to the negative of the image rotation from TransformSettings; with a
     * rotation of 90 the angle becomes -90. The result is not added to the sticker's current
     * angle.
     */
    public void rotateStickerLeft() {
        StickerLayerSettings stickerLayerSettings = getStickerLayer();
        if (stickerLayerSettings != null) {
            TransformSettings transformSettings = getStateHandler().getSettingsModel(TransformSettings.class);
            float rotate = transformSettings.getRotation();
            stickerLayerSettings.setAngle(-rotate);
        }

        // Commits even when no sticker layer is selected.
        commitChanges();
    }

    protected void onStickerModified() {
        commitChanges();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base state and in the order the Parcel constructor reads it back.
        dest.writeParcelable(layerListSettings, flags);
        dest.writeParcelable(layerSettings, flags);
        dest.writeInt(selectedIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Which color a picker edits: INK or TINT, passed back to the color callback so it can tell
     * the two apart.
     */
    public enum COLOR_TYPE {
        INK, TINT
    }
}
