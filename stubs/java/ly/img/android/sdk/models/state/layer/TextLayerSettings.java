package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.sdk.layer.TextGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.TextEditorTool;

/*
 * Stand-in for the photo-editor SDK's TextLayerSettings (the SDK core is not served).
 * A text sticker on the image; its layer is a TextGlLayer.
 */
public class TextLayerSettings extends StickerLayerSettings<TextLayerSettings.Event> {

    public enum Event {
        STATE_REVERTED, EDIT_MODE, POSITION, PLACEMENT_INVALID, CONFIG, COLOR_FILTER, BOUNDING_BOX
    }

    private WeakReference<TextGlLayer> layerRef = new WeakReference<>(null);

    public TextLayerSettings(TextStickerConfig config) {
        super(Event.class, config);
    }

    protected TextLayerSettings(Parcel in) {
        super(in);
    }

    @Override
    protected void onConfigChanged() {
        dispatchEvent(Event.CONFIG);
    }

    @Override
    protected void onPlacementChanged() {
        dispatchEvent(Event.POSITION);
    }

    @Override
    protected void onColorChanged() {
        dispatchEvent(Event.COLOR_FILTER);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        dispatchEvent(Event.EDIT_MODE);
    }

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        TextGlLayer layer = layerRef.get();
        if (layer == null) {
            layer = new TextGlLayer(context, this);
            layerRef = new WeakReference<>(layer);
        }
        return layer;
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return layerRef.get();
    }

    @Nullable
    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return TextEditorTool.class;
    }

    public static final Creator<TextLayerSettings> CREATOR = new Creator<TextLayerSettings>() {
        @Override
        public TextLayerSettings createFromParcel(Parcel in) {
            return new TextLayerSettings(in);
        }

        @Override
        public TextLayerSettings[] newArray(int size) {
            return new TextLayerSettings[size];
        }
    };
}
