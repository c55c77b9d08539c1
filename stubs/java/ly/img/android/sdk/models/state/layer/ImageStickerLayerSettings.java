package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.sdk.layer.base.CanvasLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.config.ImageStickerConfig;

/*
 * Stand-in for the photo-editor SDK's ImageStickerLayerSettings (the SDK core is not served).
 * An image sticker on the image: its place, size (width and height relative to the image's
 * shorter side) and rotation; its layer draws the sticker image there.
 */
public class ImageStickerLayerSettings extends StickerLayerSettings<ImageStickerLayerSettings.Event> {

    public enum Event {
        STATE_REVERTED, CONFIG, POSITION, COLOR_FILTER
    }

    /** Draws the sticker's image at its place on the preview. */
    static class ImageStickerLayer extends CanvasLayer {
        private final ImageStickerLayerSettings settings;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Rect imageRect = new Rect();

        ImageStickerLayer(Context context, ImageStickerLayerSettings settings) {
            super(context);
            this.settings = settings;
        }

        @Override
        public void drawContent(Canvas canvas) {
            ImageStickerConfig config = (ImageStickerConfig) settings.getStickerConfig();
            Bitmap bitmap = config != null && config.getStickerSource() != null ? config.getStickerSource().getBitmap() : null;
            if (bitmap == null || imageRect.isEmpty()) {
                return;
            }
            ScaleContext place = settings.createScaleContext(imageRect);
            float base = Math.min(imageRect.width(), imageRect.height());
            float w = settings.getWidth() * base;
            float h = settings.getHeight() * base;
            canvas.save();
            canvas.concat(transformation);
            canvas.rotate(place.getRotation(), place.getX(), place.getY());
            if (place.isHorizontalFlipped()) {
                canvas.scale(-1f, 1f, place.getX(), place.getY());
            }
            paint.setColorFilter(new ColorMatrixColorFilter(settings.getColorMatrix()));
            canvas.drawBitmap(bitmap, null, new RectF(place.getX() - w / 2, place.getY() - h / 2, place.getX() + w / 2, place.getY() + h / 2), paint);
            canvas.restore();
        }

        @Override
        public void setImageRect(@NonNull Rect rect) {
            imageRect.set(rect);
            requestRedraw();
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }

    private WeakReference<ImageStickerLayer> layerRef = new WeakReference<>(null);

    public ImageStickerLayerSettings(ImageStickerConfig config) {
        super(Event.class, config);
        width = 0.2;
    }

    protected ImageStickerLayerSettings(Parcel in) {
        super(in);
    }

    @Override
    protected void onConfigChanged() {
        dispatchEvent(Event.CONFIG);
    }

    @Override
    protected void onPlacementChanged() {
        dispatchEvent(Event.POSITION);
        ImageStickerLayer layer = layerRef.get();
        if (layer != null) {
            layer.requestRedraw();
        }
    }

    @Override
    protected void onColorChanged() {
        dispatchEvent(Event.COLOR_FILTER);
        onPlacementChanged();
    }

    /** Width relative to the image's shorter side. */
    public float getWidth() {
        return (float) width;
    }

    public void setWidth(float width) {
        this.width = width;
        onPlacementChanged();
    }

    /** Height relative to the image's shorter side. */
    public float getHeight() {
        return (float) size;
    }

    public void setHeight(float height) {
        this.size = height;
        onPlacementChanged();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        setAngle(rotation);
    }

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        ImageStickerLayer layer = layerRef.get();
        if (layer == null) {
            layer = new ImageStickerLayer(context, this);
            layerRef = new WeakReference<>(layer);
        }
        return layer;
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return layerRef.get();
    }

    public static final Creator<ImageStickerLayerSettings> CREATOR = new Creator<ImageStickerLayerSettings>() {
        @Override
        public ImageStickerLayerSettings createFromParcel(Parcel in) {
            return new ImageStickerLayerSettings(in);
        }

        @Override
        public ImageStickerLayerSettings[] newArray(int size) {
            return new ImageStickerLayerSettings[size];
        }
    };
}
