package ly.img.android.sdk.models.state.layer;

import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;

/*
 * Stand-in for the photo-editor SDK's StickerLayerSettings (the SDK core is not served).
 * A sticker on the image: its config, place (center relative to the image, rotation, size
 * relative to the image's shorter side), mirroring, colour (matrix) and opacity.
 */
public abstract class StickerLayerSettings<E extends Enum<E>> extends Settings<E> implements LayerListSettings.LayerSettings {

    /** The sticker's place for one image rect (pixels). */
    public class ScaleContext {
        private final Rect bounds;

        public ScaleContext(Rect bounds) {
            this.bounds = new Rect(bounds);
        }

        private float base() {
            return Math.min(bounds.width(), bounds.height());
        }

        public float getX() {
            return (float) (bounds.left + centerX * bounds.width());
        }

        public float getY() {
            return (float) (bounds.top + centerY * bounds.height());
        }

        public float getRotation() {
            return rotation;
        }

        public float getAngle() {
            return rotation;
        }

        /** The sticker size in pixels (its scale). */
        public float getScale() {
            return (float) (size * base());
        }

        public float getWidth() {
            return (float) (width * base());
        }

        public void setWidth(float width) {
            StickerLayerSettings.this.width = width / base();
            onPlacementChanged();
        }

        public boolean isHorizontalFlipped() {
            return mirrored;
        }

        public void setPosition(float x, float y, float rotation, float scale) {
            centerX = (x - bounds.left) / bounds.width();
            centerY = (y - bounds.top) / bounds.height();
            StickerLayerSettings.this.rotation = rotation;
            size = scale / base();
            initialPosition = true;
            onPlacementChanged();
        }

        public void setPositionAndWidth(float x, float y, float rotation, float scale, float width) {
            StickerLayerSettings.this.width = width / base();
            setPosition(x, y, rotation, scale);
        }
    }

    @RevertibleField
    @Nullable
    protected StickerConfigInterface stickerConfig;
    @RevertibleField
    protected double centerX = 0.5;
    @RevertibleField
    protected double centerY = 0.5;
    @RevertibleField
    protected float rotation = 0f;
    @RevertibleField
    protected double size = 0.1;
    @RevertibleField
    protected double width = -1;
    @RevertibleField
    protected boolean mirrored = false;
    @RevertibleField
    protected int color = 0;
    @RevertibleField
    protected int colorIndex = -1;
    @RevertibleField
    protected int opacity = 255;
    @Nullable
    protected ColorMatrix colorMatrix;
    protected boolean initialPosition = false;
    private boolean selected = false;

    protected StickerLayerSettings(Class<E> eventClass, @Nullable StickerConfigInterface stickerConfig) {
        super(eventClass);
        this.stickerConfig = stickerConfig;
    }

    protected StickerLayerSettings(Parcel in) {
        super(in);
        stickerConfig = in.readParcelable(StickerConfigInterface.class.getClassLoader());
        centerX = in.readDouble();
        centerY = in.readDouble();
        rotation = in.readFloat();
        size = in.readDouble();
        width = in.readDouble();
        mirrored = in.readByte() != 0;
        color = in.readInt();
        colorIndex = in.readInt();
        opacity = in.readInt();
        initialPosition = in.readByte() != 0;
    }

    /** Tells the layer that the config changed. */
    protected abstract void onConfigChanged();

    /** Tells the layer that its place changed. */
    protected abstract void onPlacementChanged();

    /** Tells the layer that its colour changed. */
    protected abstract void onColorChanged();

    public ScaleContext createScaleContext(Rect imageRect) {
        return new ScaleContext(imageRect);
    }

    @Nullable
    public StickerConfigInterface getStickerConfig() {
        return stickerConfig;
    }

    public void setStickerConfig(StickerConfigInterface stickerConfig) {
        this.stickerConfig = stickerConfig;
        onConfigChanged();
    }

    public boolean hasInitialPosition() {
        return initialPosition;
    }

    /** The fixed text box width relative to the image (-1: follows the text). */
    public double getFixedWidth() {
        return width;
    }

    public void setAngle(float angle) {
        this.rotation = angle;
        onPlacementChanged();
    }

    public void enableMirror() {
        mirrored = true;
        onPlacementChanged();
    }

    public void disableMirror() {
        mirrored = false;
        onPlacementChanged();
    }

    public void invertHorizontalFlip() {
        mirrored = !mirrored;
        onPlacementChanged();
    }

    public void setColor(int color) {
        this.color = color;
        onColorChanged();
    }

    public int getColor() {
        return color;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setAlpha(int alpha) {
        this.opacity = alpha;
        onColorChanged();
    }

    public int getOpacity() {
        return opacity;
    }

    public void setColorMatrix(@Nullable ColorMatrix colorMatrix) {
        this.colorMatrix = colorMatrix;
        onColorChanged();
    }

    /** The colour matrix of the sticker with its opacity applied. */
    @NonNull
    public ColorMatrix getColorMatrix() {
        ColorMatrix matrix = colorMatrix != null ? new ColorMatrix(colorMatrix) : new ColorMatrix();
        if (opacity < 255) {
            ColorMatrix alpha = new ColorMatrix();
            alpha.setScale(1f, 1f, 1f, opacity / 255f);
            matrix.postConcat(alpha);
        }
        return matrix;
    }

    /** The sticker is selected and can be moved. */
    public boolean isInEditMode() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        onPlacementChanged();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Nullable
    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return StickerEditorTool.class;
    }

    @Override
    public boolean needsStaticReference() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(stickerConfig, flags);
        dest.writeDouble(centerX);
        dest.writeDouble(centerY);
        dest.writeFloat(rotation);
        dest.writeDouble(size);
        dest.writeDouble(width);
        dest.writeByte((byte) (mirrored ? 1 : 0));
        dest.writeInt(color);
        dest.writeInt(colorIndex);
        dest.writeInt(opacity);
        dest.writeByte((byte) (initialPosition ? 1 : 0));
    }
}
