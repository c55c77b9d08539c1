/*
 * Options tool for one image sticker, opened by StickerEditorTool with the chosen config. When
 * created with a config, onCreateView adds a sticker layer for it once, selects it and remembers
 * it in layerSettings, then drops the config so a later view creation adds nothing. History saving
 * depends on the same config: a new history entry is created while the config is still held,
 * otherwise one is added only if missing. Several instances may exist at once, and the tool stays
 * enabled regardless of the enable state.
 */
package ly.img.android.sdk.tools;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.R;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.ui.panels.StickerOptionToolPanel;

/**
 * Editor tool for the options of an image sticker. If created with a config, a new sticker layer
 * for that config is added when the view is created.
 */
public class StickerOptionsEditorTool extends StickerEditorTool {
    /**
     * Set only by the config constructor and cleared once its sticker has been added; null
     * afterwards and with the no-argument constructor.
     */
    private ImageStickerConfig imageStickerConfig;

    public StickerOptionsEditorTool() {
        super(R.string.imgly_tool_name_sticker_options, R.drawable.imgly_icon_tool_sticker,
                StickerOptionToolPanel.class);
    }

    public StickerOptionsEditorTool(ImageStickerConfig imageStickerConfig) {
        super(R.string.imgly_tool_name_sticker_options, R.drawable.imgly_icon_tool_sticker,
                StickerOptionToolPanel.class);
        this.imageStickerConfig = imageStickerConfig;
    }

    @Override
    public boolean isAlwaysEnabled() {
        return true;
    }

    @Override
    public final Feature getFeature() {
        return Feature.STICKER;
    }

    /**
     * Both branches write one history level below historyLevel; nothing is written when there is
     * no history state.
     */
    @Override
    protected void onSaveHistory() {
        HistoryState historyState = getHistoryState();
        if (historyState != null) {
            // While the config is still pending, the sticker has not been added, so a full history
            // entry is created from historySettings.
            if (imageStickerConfig != null) {
                historyState.createHistory(historyLevel - 1, historySettings);
            } else {
                historyState.addHistoryStateIfMissing(historyLevel - 1, getSettingsClasses());
            }
        }
    }

    @Override
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        View view = super.onCreateView(parent, stateHandler);

        // Because this class is a subclass, the base onRelease check lets release reach the base
        // tool here, unlike for StickerEditorTool itself.
        if (imageStickerConfig != null) {
            addImageSticker(imageStickerConfig);
            layerSettings = getLayerListSettings().getSelectedLayer();
            // Cleared so recreating the view, for example after a configuration change, does not
            // add a second sticker for the same config.
            imageStickerConfig = null;
        }

        return view;
    }


    @NonNull
    @Override
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[]{LayerListSettings.class};
    }

    @Override
    public boolean allowsMultiple() {
        return true;
    }

    @Override
    protected int getDisplayMode() {
        return 1;
    }
}
