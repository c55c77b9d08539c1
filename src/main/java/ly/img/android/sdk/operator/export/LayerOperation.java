/*
 * Draws every processable layer from LayerListSettings onto the source bitmap for the requested
 * region, skipping other layers. computeRect and process share createTransformation, which rotates
 * about the image center and then mirrors horizontally if the settings ask for it. Plain layers
 * render straight into a canvas shifted and clipped to the output rect, while OverlaySettings
 * layers render into a separate bitmap that BlendFilter merges with the current image using the
 * overlay's blend mode and intensity. Progress is reported once per layer.
 */
package ly.img.android.sdk.operator.export;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.filter.BlendFilter;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.operator.Priority;

/**
 * Renders each layer of the {@link LayerListSettings} onto the source image.
 */
@SuppressWarnings("WeakerAccess")
public class LayerOperation extends Operation<LayerListSettings> {

    public LayerOperation() {
        super(LayerListSettings.class);
    }

    /**
     * One filter instance is reused for every overlay blend in every process call.
     */
    private BlendFilter blendFilter = new BlendFilter();

    @Override
    protected BigDecimal estimateMemoryFactor(Operator operator, LayerListSettings state) {
        // Fixed estimate of three image-sized buffers, matching the source bitmap, its copy and
        // the overlay bitmap used during blending.
        return new BigDecimal("3");
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        TransformSettings transformSettings = operator.getState(TransformSettings.class);
        Rect currentRect = getRect(operator, scale);
        Transformation transformation = createTransformation(transformSettings, currentRect);

        // The rect after rotation and flip is computed into a pooled MultiRect, converted to a
        // plain Rect, then returned to the pool.
        MultiRect transformRect = transformSettings.transformRect(MultiRect.create(), transformation, currentRect);
        Rect rect = transformRect.toRect();
        transformRect.recycle();
        return rect;
    }

    private Transformation createTransformation(TransformSettings transformSettings, Rect currentRect) {
        Transformation transformation = new Transformation();
        // The flip is appended after the rotation, and both pivot on the same center point.
        transformation.postRotate(transformSettings.getRotation(), currentRect.centerX(), currentRect.centerY());
        if(transformSettings.isHorizontalFlip()){
            transformation.postScale(-1f, 1f, currentRect.centerX(), currentRect.centerY());
        }
        return transformation;
    }

    @NonNull
    @Override
    protected Priority getPriority() {
        return Priority.LAYER;
    }

    @Override
    protected String getOperationName() {
        return getClass().getName();
    }

    @Nullable
    @Override
    protected RequestResultI process(Operator operator, LayerListSettings state, ResultRegionI region) {
        RequestResultI result = region.getResult();

        ResultRegionI request = region;

        SourceRequestAnswerI sourceRequestAnswerI = requestSourceAnswer(operator, request.getRequest());

        Rect outRect = request.getRect();
        Bitmap bitmap = sourceRequestAnswerI.getBitmap();
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        // Shifting by the output rect's corner lets layers draw in full-image coordinates, so an
        // image point at (outRect.left, outRect.top) lands on bitmap pixel (0, 0); the clip drops
        // drawing outside the region.
        canvas.translate(-outRect.left, -outRect.top);
        canvas.clipRect(outRect);

        // Iterates over a copy, so changes to the settings' layer list during rendering don't
        // affect this loop.
        List<LayerListSettings.LayerSettings> stateLayer = new ArrayList<>(state.getLayers());

        int n = 0;
        Rect imageRect = getRect(operator, region.getScale());

        // imageRect is the untransformed image bounds and rect the bounds after rotation and flip.
        Rect rect = computeRect(operator, region.getScale());
        Transformation transformation = createTransformation(operator.getState(TransformSettings.class), imageRect);

        for (LayerListSettings.LayerSettings layerSettings : stateLayer) {
            LayerI layer = layerSettings.getLayer();
            reportProgress(operator, 2, stateLayer.size(), n++);

            if (layer instanceof ProcessableLayerI) {
                ProcessableLayerI processable = (ProcessableLayerI) layer;

                Rect renderSize;
                Rect renderOffset;
                // Layers that need processing get the untransformed image rect as render size,
                // others the transformed one; the offset is the output rect in both cases.
                if (processable.needsProcessing()) {
                    renderSize = RectRecycler.obtain(imageRect);
                    renderOffset = RectRecycler.obtain(outRect);
                } else {
                    renderSize = RectRecycler.obtain(rect);
                    renderOffset = RectRecycler.obtain(outRect);
                }


                if (layerSettings instanceof OverlaySettings) {
                    OverlaySettings overlaySettings = (OverlaySettings) layerSettings;
                    // The overlay is drawn into a blank transparent bitmap of the region's size so
                    // it can be blended rather than painted over the image.
                    Bitmap layerBitmap =
                            Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas layerCanvas = new Canvas(layerBitmap);
                    processable.renderRegion(layerCanvas, renderSize, renderOffset, transformation);

                    // The blend reads from a copy of the current image and the overlay, and its
                    // result replaces bitmap for the following layers.
                    Bitmap tmpBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    bitmap = blendFilter.blend(overlaySettings.getBlendMode(), tmpBitmap, layerBitmap,
                            overlaySettings.getIntensity(), bitmap);
                    // The canvas is detached before the overlay bitmap is recycled.
                    layerCanvas.setBitmap(null);

                    tmpBitmap.recycle();
                    layerBitmap.recycle();
                } else {
                    processable.renderRegion(canvas, renderSize, renderOffset, transformation);
                }
                // Both pooled rects go back to the recycler after each layer.
                RectRecycler.recycle(renderSize);
                RectRecycler.recycle(renderOffset);
            }
        }
        canvas.restore();

        // The canvas is restored and detached before the bitmap is handed to the result.
        canvas.setBitmap(null);
        result.setBitmap(bitmap);

        return result;
    }

    @Override
    public boolean canProcess(LayerListSettings state) {
        // Runs for every layer state, even when the list is empty.
        return true;
    }

}
