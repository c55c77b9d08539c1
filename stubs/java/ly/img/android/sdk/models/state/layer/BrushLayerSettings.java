package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.sdk.brush.models.Brush;
import ly.img.android.sdk.brush.models.Painting;
import ly.img.android.sdk.layer.PaintGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.BrushEditorTool;

/*
 * Stand-in for the photo-editor SDK's BrushLayerSettings (the SDK core is not served).
 * The brush drawing: the painting (strokes), the brush the next stroke uses, and whether the
 * layer takes touches (while the brush tool is open). Its layer is a PaintGlLayer.
 */
public class BrushLayerSettings extends Settings<BrushLayerSettings.Event> implements LayerListSettings.LayerSettings {

    public enum Event {
        STATE_REVERTED, COLOR, SIZE, HARDNESS, EDIT_MODE
    }

    private final Painting painting = new Painting();
    @ColorInt
    private int color = Color.WHITE;
    private float size = 0.05f;
    private float hardness = 0.5f;
    private boolean inEditMode = false;
    private WeakReference<PaintGlLayer> layerRef = new WeakReference<>(null);

    public BrushLayerSettings() {
        super(Event.class);
    }

    protected BrushLayerSettings(Parcel in) {
        super(in);
        color = in.readInt();
        size = in.readFloat();
        hardness = in.readFloat();
    }

    public Painting getPainting() {
        return painting;
    }

    /** The brush the next stroke is drawn with. */
    public Brush getBrush() {
        return new Brush(size, hardness, color);
    }

    @ColorInt
    public int getBrushColor() {
        return color;
    }

    public void setBrushColor(@ColorInt int color) {
        this.color = color;
        dispatchEvent(Event.COLOR);
    }

    public float getBrushSize() {
        return size;
    }

    public void setBrushSize(float size) {
        this.size = size;
        dispatchEvent(Event.SIZE);
    }

    public float getBrushHardness() {
        return hardness;
    }

    public void setBrushHardness(float hardness) {
        this.hardness = hardness;
        dispatchEvent(Event.HARDNESS);
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
        dispatchEvent(Event.EDIT_MODE);
    }

    @Override
    public boolean hasNonDefaults() {
        return !painting.getPaintChunks().isEmpty();
    }

    @Override
    public void setSelected(boolean selected) {
        setInEditMode(selected);
    }

    @Override
    public boolean isSelected() {
        return inEditMode;
    }

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        PaintGlLayer layer = layerRef.get();
        if (layer == null) {
            layer = new PaintGlLayer(context, this);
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
        return BrushEditorTool.class;
    }

    @Override
    public boolean needsStaticReference() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(color);
        dest.writeFloat(size);
        dest.writeFloat(hardness);
    }

    public static final Creator<BrushLayerSettings> CREATOR = new Creator<BrushLayerSettings>() {
        @Override
        public BrushLayerSettings createFromParcel(Parcel in) {
            return new BrushLayerSettings(in);
        }

        @Override
        public BrushLayerSettings[] newArray(int size) {
            return new BrushLayerSettings[size];
        }
    };
}
