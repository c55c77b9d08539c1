/*
 * Text editing tool tied to one existing text layer passed to its constructor, instead of the
 * layer currently selected. getStickerLayer returns that layer, and on deactivation the tool
 * selects it again in LayerListSettings. History saving and release are overridden with empty
 * bodies, so this tool records no history and does no release work of its own. Several instances
 * may exist at once, the tool stays enabled regardless of the enable state, and its title comes
 * from a fixed string resource.
 */
package ly.img.android.sdk.tools;

import android.support.annotation.NonNull;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.ui.panels.TextToolPanel;

/**
 * Text editor tool bound to an existing text layer.
 */
public class TextEditEditorTool extends TextEditorTool {
    /**
     * Fixed at construction and public; every accessor here reads it directly, so a null layer
     * makes them throw.
     */
    public final TextLayerSettings textLayerSettings;

    public TextEditEditorTool(TextLayerSettings textLayerSettings) {
        super(R.string.imgly_tool_name_text_font, TextToolPanel.class);
        this.textLayerSettings = textLayerSettings;
    }

    @Override
    public boolean allowsMultiple() {
        return true;
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Only when turning off, after the base class has handled the change, so the edited text
        // layer stays selected.
        if (!active) {
            getStateHandler().getSettingsModel(LayerListSettings.class).setSelectedLayer(textLayerSettings);
        }
    }

    @Override
    public boolean isAlwaysEnabled() {
        return true;
    }

    @Override
    public StickerLayerSettings getStickerLayer() {
        return getTextLayerSettings();
    }

    @Override
    protected void onSaveHistory() {
        // Do not do anything.
    }

    @Override
    protected void onRelease() {
        // Do not do anything.
    }

    public TextLayerSettings getTextLayerSettings() {
        return textLayerSettings;
    }

    /**
     * The cast throws ClassCastException if the layer's config is not a TextStickerConfig.
     */
    public TextStickerConfig getTextStickerConfig() {
        return (TextStickerConfig) textLayerSettings.getStickerConfig();
    }

    @NonNull
    @Override
    public String getTitle() {
        return PESDK.getAppResource().getString(R.string.imgly_tool_name_text_edit);
    }
}
