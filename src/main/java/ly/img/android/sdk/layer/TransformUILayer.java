/*
 * Draws an interactive crop overlay over the edited image and turns touches into crop changes or
 * into zoom and pan of the stage. drawUiOverlay maps the crop from TransformSettings through the
 * current transformation, dims the area outside it, and draws corner sticks, a thirds grid and a
 * frame. When enabled, onTouch snapshots the transformation at gesture start, then either drags
 * one corner, clamped to the image through SIDE and clampEdges, or moves and scales the whole
 * crop. Results are written back to TransformSettings and the stage is re-fitted. When disabled,
 * in ZOOM or two-finger PINCH_ZOOM mode, it keeps zoom and panOffset within limits around the crop
 * centre.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.RectMatrixUtilities;
import ly.img.android.sdk.utils.TransformedMotionEvent;

public class TransformUILayer extends UILayer {
    /**
     * ARGB colours and sizes in dp shared by every instance, because they are static and mutable;
     * sizes are multiplied by density where they are used.
     */
    public static int gridColor = 0x99FFFFFF;
    public static int dimColor = 0xAA000000;
    public static int edgeColor = 0xFFFFFFFF;
    public static float cornerStrokeWidth = 2f;
    public static float frameStrokeWidth = 2f;
    public static float gridStrokeWidth = 1f;
    public static float cornerLengthX = 14;
    public static float cornerLengthY = 14;
    /**
     * snapDistance is the largest distance in dp at which findNearestEdge still picks a corner;
     * touchRadius becomes the minimum crop size in getTransformedRect.
     */
    public static float snapDistance = 40;
    public static float touchRadius = 40;
    /**
     * Upper bound for zoom in the pinch/zoom branch of onTouch; the lower bound is 1.
     */
    public static float maxZoom = 4f;

    /**
     * Computed once when the class is initialised, so later changes to cornerLengthX or
     * cornerLengthY do not update these insets; frame lines start 2 dp past the end of each corner
     * stick.
     */
    public static float cornerInsetX = cornerLengthX + 2;
    public static float cornerInsetY = cornerLengthY + 2;
    /**
     * Reused buffers for the zoom math in onTouch: the crop centre in image coordinates and the
     * target centre on screen.
     */
    private float[] cropCenter = new float[2];
    private float[] viewCenter = new float[2];
    /**
     * Stays null until setImageRect runs; applyCropRect and the SIDE clamps dereference it, so it
     * must be set first.
     */
    private Rect imageRect;

    private RectF imageRectF;
    /**
     * Snapshot of the view transformation taken at gesture start; every corner-drag step is
     * computed against this snapshot rather than the live transformation.
     */
    private Transformation startTransformation = new Transformation();
    /**
     * Crop rect at gesture start; each whole-rect move step begins again from this copy, so scale
     * and offset never accumulate.
     */
    private MultiRect cropRectStart = MultiRect.create();

    /**
     * Corner being dragged, or null when the whole rect is being moved.
     */
    private RectEdge activeEdge = null;
    @NonNull
    private Rect viewBounds = new Rect();
    private TransformSettings transformSettings;
    private int bottomInset = 0;
    /**
     * 1 means the crop is fitted to the view; applyCropRect resets it, and updateBottomInset
     * re-fits only while it is below 1.01.
     */
    private float zoom = 1;
    /**
     * Pan in px, kept within plus or minus half the overflow of the zoomed crop.
     */
    private float[] panOffset = new float[]{0, 0};


    /**
     * Gesture start values with a meaning per mode: the dragged corner on screen, the crop centre
     * for a rect move, or panOffset for zooming.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Stage scale at the start of a corner drag, passed unchanged to every applyTransformation
     * call of that drag.
     */
    private float startScale = 1;
    private float startZoom = 1;
    /**
     * Scratch rects reused on every move event so that no new MultiRect is created per event.
     */
    private MultiRect scratchCropRect = MultiRect.create();
    private MultiRect scratchRect = MultiRect.create();
    protected boolean isDragging = false;

    private Paint paint;
    private Paint borderPaint;

    /**
     * borderPaint draws the image border as a semi-transparent black stroke that is density px
     * wide.
     */
    public TransformUILayer(final Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0x66000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
    }

    @Override
    protected void onStateHandlerAttached(final StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);
        // transformSettings is only available after this call; every method that uses it needs the
        // layer to be attached first.
        transformSettings = stateHandler.getStateModel(TransformSettings.class);
    }

    @Override
    protected void onStateHandlerDetached(final StateHandler stateHandler) {
        super.onStateHandlerDetached(stateHandler);
    }


    /**
     * PINCH_ZOOM, PREVIEW and STATIC always disable the layer. If it is already disabled,
     * setEnabled would do nothing, so the crop is re-fitted directly without animation. Other
     * modes enable the layer only for TRANSFORM.
     */
    @MainThread
    protected void updateEnabledState() {
        EditMode mode = editorShowState.getEditMode();

        if (mode == EditMode.PINCH_ZOOM || mode == EditMode.PREVIEW || mode == EditMode.STATIC) {
            if (this.isEnabled()) {
                this.setEnabled(false);
            } else {
                applyCropRect(false, false);
            }
        } else {
            this.setEnabled(EditMode.TRANSFORM == mode);
        }
        refreshUi();
    }


    /**
     * Acts only on a real change. It re-fits the stage with animation, using crop padding when
     * enabling, and notifies again on disable, because applyCropRect skips its notification when a
     * rect is empty.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        if (this.isEnabled() != enabled) {
            super.setEnabled(enabled);
            applyCropRect(enabled, true);
            if (!enabled) {
                transformSettings.notifyCropRectChanged();
            }
        }
    }

    /**
     * Skipped while the image or render rect is empty. The size checks need imageRect to be set.
     * Any re-fit discards the user zoom and pan before the crop is fitted.
     */
    private void applyCropRect(final boolean enabled, final boolean animate) {
        if (imageRect.width() > 0 && imageRect.height() > 0 && renderRect.width() > 0 && renderRect.height() > 0) {
            zoom = 1;
            panOffset[0] = 0;
            panOffset[1] = 0;
            MultiRect cropRect = getCropRect();
            applyRectToState(cropRect, enabled, animate);
            // getCropRect hands out a pooled rect, so it is recycled once the stage has used it.
            cropRect.recycle();
            transformSettings.notifyCropRectChanged();
        }
    }

    private void applyRectToState(final MultiRect cropRect, final boolean enabled, final boolean animate) {
        float paddingScale = 1;
        // While cropping, getDownScaleFactorInCropMode shrinks the fitted crop so there is room
        // around it; otherwise the crop fills the stage at scale 1.
        if (enabled) {
            paddingScale = editorShowState.getDownScaleFactorInCropMode();
        }
        editorShowState.zoomToRectWithScale(cropRect, paddingScale, animate);
    }


    /**
     * bottomInset is the part of the layer's screen bottom not covered by the stage overlap. With
     * screen y 100 and height 1000, bottom is 1100: an inset of 300 gives 800, an inset of 2000
     * gives 0, and a negative inset gives 0.
     */
    @MainThread
    protected void updateBottomInset() {
        int inset = editorShowState.getStageOverlapHeight();
        if (inset < 0) {
            bottomInset = 0;
        } else {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            int bottom = location[1] + renderRect.height();

            bottomInset = bottom - Math.min(inset, bottom);
        }

        // Re-fits only when the user has not zoomed in, so an active zoom survives inset changes.
        if (zoom < 1.01f) {
            applyCropRect(this.isEnabled(), true);
        }
    }


    @AnyThread
    protected MultiRect getCropRect() {
        // Returns a pooled MultiRect filled with the crop relative to the image; the caller must
        // recycle it.
        return transformSettings.toRelativeRectInImage(MultiRect.obtain());
    }

    @AnyThread
    protected void setCropRect(final MultiRect cropRect) {
        transformSettings.setCropRectFromImage(cropRect);
    }

    /**
     * The first layout fits without animation so the initial view appears in place; later layouts
     * animate.
     */
    private boolean isFirstRun = true;

    @MainThread
    protected void refreshLayout() {
        if (isFirstRun) {
            isFirstRun = false;
            applyCropRect(this.isEnabled(), false);
        } else {
            applyCropRect(this.isEnabled(), true);
        }
        refreshUi();
    }

    @MainThread
    protected void onStateChanged() {
        refreshUi();
    }

    @Override
    public void drawUiOverlay(final Canvas canvas) {
        // The overlay is drawn only in TRANSFORM mode. The dim overlay is painted first so that
        // corners, grid and frame appear on top of it.
        if (EditMode.TRANSFORM == editorShowState.getEditMode()) {
            // Frame that mark the edge of the image
            if (editorShowState.isImageBorderVisible()) {
                canvas.save();
                // Concatenating the transformation lets imageRect, which is in image coordinates,
                // be drawn directly in screen space.
                canvas.concat(transformation);
                canvas.drawRect(imageRect, borderPaint);
                canvas.restore();
            }

            // Crop in screen coordinates, recycled after every part has been drawn.
            MultiRect drawRect = getTransformedRect(transformation);

            // Dimming outer crop area
            drawDimOverlay(canvas, drawRect);

            // Four corner sticks
            drawCorner(canvas, drawRect, RectEdge.TOP_LEFT);
            drawCorner(canvas, drawRect, RectEdge.TOP_RIGHT);
            drawCorner(canvas, drawRect, RectEdge.BOTTOM_RIGHT);
            drawCorner(canvas, drawRect, RectEdge.BOTTOM_LEFT);

            // Nine grid areas
            drawGrid(canvas, drawRect);

            // Outer corner border
            drawFrame(canvas, drawRect);


            drawRect.recycle();
        }
    }

    /**
     * Maps the crop through the given transformation into a pooled rect. With a locked aspect, the
     * minimum and maximum ratio are both set to the locked ratio, and the minimum size is
     * touchRadius dp.
     */
    @AnyThread
    private MultiRect getTransformedRect(final Transformation transformation) {
        MultiRect rect = transformSettings.transformRect(MultiRect.obtain(), transformation);

        if (transformSettings.isAspectLocked()) {
            rect.setMinAspectRatio(transformSettings.getAspectRatio());
            rect.setMaxAspectRatio(transformSettings.getAspectRatio());
        }

        rect.setMinSize(touchRadius * density);
        return rect;
    }

    /**
     * Four non-overlapping bands: a full-width band above the crop, strips left and right of it,
     * and a full-width band below, so no pixel is dimmed twice.
     */
    private void drawDimOverlay(final Canvas canvas, final RectF drawRect) {
        paint.setColor(dimColor);
        paint.setStyle(Paint.Style.FILL);
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        canvas.drawRect(0, 0, width, drawRect.top, paint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, paint);
        canvas.drawRect(drawRect.right, drawRect.top, width, drawRect.bottom, paint);
        canvas.drawRect(0, drawRect.bottom, width, height, paint);
    }

    private Path cornerPath = new Path();

    /**
     * Builds an L with its vertex at the origin and arms pointing into the rect, then offsets it
     * to the corner. For TOP_RIGHT at density 2 the path runs from (0, 28) to (0, 0) to (-28, 0).
     * Any other edge value throws.
     */
    private void drawCorner(final Canvas canvas, final MultiRect drawRect, @NonNull final RectEdge edge) {
        paint.setColor(edgeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * cornerStrokeWidth);
        cornerPath.reset();


        switch (edge) {
            case TOP_LEFT:
                cornerPath.moveTo(0, density * cornerLengthY);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * cornerLengthX, 0);
                break;
            case TOP_RIGHT:
                cornerPath.moveTo(0, density * cornerLengthY);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * -cornerLengthX, 0);
                break;
            case BOTTOM_RIGHT:
                cornerPath.moveTo(0, density * -cornerLengthY);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * -cornerLengthX, 0);
                break;
            case BOTTOM_LEFT:
                cornerPath.moveTo(0, density * -cornerLengthY);
                cornerPath.lineTo(0, 0);
                cornerPath.lineTo(density * cornerLengthX, 0);
                break;
            default:
                throw new RuntimeException("EDGE unknown");
        }
        float[] position = drawRect.getPoint(edge);
        cornerPath.offset(position[0], position[1]);

        canvas.drawPath(cornerPath, paint);
    }

    /**
     * Two horizontal and two vertical lines at thirds. With top 0 and height 300 the horizontal
     * lines lie at y 100 and y 200.
     */
    private void drawGrid(final Canvas canvas, final RectF drawRect) {
        paint.setColor(gridColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * gridStrokeWidth);
        canvas.drawLines(new float[]{

                drawRect.left, drawRect.top + drawRect.height() * 1f / 3f, drawRect.right, drawRect.top + drawRect.height() * 1f / 3f,
                drawRect.left, drawRect.top + drawRect.height() * 2f / 3f, drawRect.right, drawRect.top + drawRect.height() * 2f / 3f,

                drawRect.left + drawRect.width() * 1f / 3f, drawRect.top, drawRect.left + drawRect.width() * 1f / 3f, drawRect.bottom,
                drawRect.left + drawRect.width() * 2f / 3f, drawRect.top, drawRect.left + drawRect.width() * 2f / 3f, drawRect.bottom,

        }, paint);
    }

    /**
     * Each side is shortened at both ends by the corner inset so the frame does not overlap the
     * corner sticks; at density 2 each end loses 32 px.
     */
    private void drawFrame(final Canvas canvas, final RectF drawRect) {
        paint.setColor(gridColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density * frameStrokeWidth);
        final float offsetX = density * cornerInsetX;
        final float offsetY = density * cornerInsetY;


        canvas.drawLines(new float[]{

                drawRect.left + offsetX, drawRect.top, drawRect.right - offsetX, drawRect.top,
                drawRect.left, drawRect.top + offsetY, drawRect.left, drawRect.bottom - offsetY,
                drawRect.right, drawRect.top + offsetY, drawRect.right, drawRect.bottom - offsetY,
                drawRect.left + offsetX, drawRect.bottom, drawRect.right - offsetX, drawRect.bottom,

        }, paint);

    }


    /**
     * Always returns false, so this layer never consumes the event here.
     */
    @Override
    @MainThread
    public boolean onTransformedTouch(final @NonNull TransformedMotionEvent event) {
        // We don't consume events so far
        return false;
    }

    /**
     * eventInPx carries px values; eventInDpi is the screen event used for corner hits and corner
     * drags. cropRect is fetched for every event and recycled at the end of the enabled branch.
     */
    @Override
    @MainThread
    public void onTouch(@NonNull final TransformedMotionEvent eventInPx) {
        super.onTouch(eventInPx);
        TransformedMotionEvent eventInDpi = eventInPx.getScreenEvent();
        if (this.isEnabled()) {

            final MultiRect cropRect = getCropRect();
            // On release the stage is re-fitted to the final crop with animation and crop padding,
            // and dragging ends.
            if (eventInPx.isRelease()) {
                // Touch released, reapply the current crop rect
                MultiRect freshRelativeCrop = getCropRect();
                applyRectToState(freshRelativeCrop, true, true);
                freshRelativeCrop.recycle();

                isDragging = false;
            } else if (eventInPx.isGestureStart()) {
                // Starts dragging
                isDragging = true;
                startTransformation.set(transformation);
                MultiRect rect = getTransformedRect(startTransformation);
                activeEdge = eventInPx.getPointerCount() == 1 ? findNearestEdge(rect, eventInDpi.getPosition(0)) : null;
                if (activeEdge != null) {
                    float[] position = rect.getPoint(activeEdge);
                    touchStartX = position[0];
                    touchStartY = position[1];
                    startScale = editorShowState.getCurrentScale();
                    // The opposite corner is converted into image coordinates through the inverse
                    // of the start transformation.
                    edgePoints = rect.getPoint(activeEdge.opposite());
                    startTransformation.getInverted().mapPoints(edgePoints);
                    startTransformation.set(transformation);
                    cropRectStart.set(cropRect);
                } else {
                    // A rect move starts from the crop centre in relative image coordinates, not
                    // from the finger position.
                    touchStartX = cropRect.centerX();
                    touchStartY = cropRect.centerY();

                    cropRectStart.set(cropRect);
                }
                rect.recycle();
            } else if (isDragging) {
                // Proceed drag in progress
                MultiRect rect = getTransformedRect(startTransformation);

                if (activeEdge != null) {
                    /// Move one Edge
                    TransformedMotionEvent.TransformDiff diff = eventInDpi.getTransformDiff();
                    float[] currentPosition = new float[]{
                            touchStartX + diff.xDiff,
                            touchStartY + diff.yDiff};
                    diff.recycle();

                    boolean aspectLocked = transformSettings.isAspectLocked();
                    boolean applied = applyDragToRect(startTransformation, rect, currentPosition, aspectLocked);


                    // Skipped when the aspect is locked and no side was clamped. Otherwise the
                    // moved corner is mapped back into image coordinates and passed with
                    // startScale and the finger position to applyTransformation.
                    if (!aspectLocked || applied) {
                        float[] targetPoint = rect.getPoint(activeEdge);
                        startTransformation.getInverted().mapPoints(targetPoint);

                        editorShowState.applyTransformation(startScale, targetPoint, currentPosition);
                    }

                    // Writes the rect back into TransformSettings relative to the start
                    // transformation after every move step.
                    updateTransformSettings(startTransformation, rect);

                } else {
                    /// Move the rect
                    TransformedMotionEvent.TransformDiff diff = eventInPx.getTransformDiff();

                    cropRect.set(cropRectStart);
                    cropRect.scaleAroundCenter(1 / diff.scale);

                    cropRect.setCenter(touchStartX - diff.xDiff, touchStartY - diff.yDiff);
                    diff.recycle();

                    // After storing the crop, the stage is re-fitted without animation on every
                    // move so the view follows the crop.
                    setCropRect(cropRect);

                    MultiRect freshRelativeCrop = getCropRect();
                    applyRectToState(freshRelativeCrop, true, false);
                    freshRelativeCrop.recycle();
                }
                rect.recycle();
            }

            cropRect.recycle();
            // Keep UI updated while dragging
            refreshUi();
        } else {
            // zooming is active
            if (editorShowState.getEditMode() == EditMode.ZOOM || (editorShowState.getEditMode() == EditMode.PINCH_ZOOM && eventInPx.getPointerCount() == 2)) {

                if (eventInPx.isGestureStart()) {
                    touchStartX = panOffset[0];
                    touchStartY = panOffset[1];
                    startZoom = zoom;
                } else {

                    TransformedMotionEvent.TransformDiff diff = eventInPx.getTransformDiff();
                    // Zoom is kept between 1 and maxZoom: a start zoom of 2 with a pinch scale of
                    // 3 gives 6, which is clamped to 4.
                    zoom = Math.min(Math.max(startZoom * diff.scale, 1f), maxZoom);
                    diff.recycle();

                    viewBounds.set(renderRect.left, renderRect.top,
                            renderRect.right, renderRect.bottom - bottomInset);

                    MultiRect cropRect = getCropRect();
                    scratchCropRect.set(cropRect);

                    // scaleToFill fits the crop inside viewBounds, with a floor of 0.1. A 1000x800
                    // view and a 500x200 crop give min(2, 4) = 2.
                    float scaleToFill = Math.max(Math.min(viewBounds.width() / scratchCropRect.width(),
                            viewBounds.height() / scratchCropRect.height()), 0.1f);

                    scratchCropRect.scale(scaleToFill);

                    float zoomScale = scaleToFill * zoom;

                    cropCenter[0] = cropRect.centerX();
                    cropCenter[1] = cropRect.centerY();
                    viewCenter[0] = viewBounds.centerX();
                    viewCenter[1] = viewBounds.centerY();

                    // The pan limit is half of the amount by which the zoomed crop overflows the
                    // view, or 0. A fitted crop of 1000x400 at zoom 2 in a 1000x800 view allows
                    // 500 horizontally and 0 vertically.
                    float maxPanX = Math.max((scratchCropRect.width() * zoom - viewBounds.width()) / 2f, 0);
                    float maxPanY = Math.max((scratchCropRect.height() * zoom - viewBounds.height()) / 2f, 0);

                    TransformedMotionEvent.TransformDiff screenDiff = eventInDpi.getTransformDiff();


                    // panOffset is the start pan minus the finger offset. Because viewCenter then
                    // subtracts it, the image moves with the finger.
                    panOffset[0] = Math.max(-maxPanX,
                            Math.min(touchStartX - screenDiff.xDiff, maxPanX));
                    panOffset[1] = Math.max(-maxPanY,
                            Math.min(touchStartY - screenDiff.yDiff, maxPanY));
                    screenDiff.recycle();

                    viewCenter[0] -= panOffset[0];
                    viewCenter[1] -= panOffset[1];

                    // Places the crop centre in image coordinates at the shifted view centre,
                    // scaled by fit times zoom.
                    editorShowState.applyTransformation(zoomScale, cropCenter, viewCenter);
                    cropRect.recycle();
                }
            }
        }
    }


    /**
     * Tests each corner in RectEdge.EDGES against snapDistance dp and returns the closest one
     * strictly inside that distance, or null when none is close enough.
     */
    @Nullable
    public RectEdge findNearestEdge(@NonNull final MultiRect outer, float[] point) {
        RectEdge nearestEdge = null;
        float distToEdge = snapDistance * density;

        for (RectEdge edge : RectEdge.EDGES) {
            float[] position = outer.getPoint(edge);
            float distance = distance(point, position);
            if (distance < distToEdge) {
                distToEdge = distance;
                nearestEdge = edge;
            }
        }
        return nearestEdge;
    }

    /**
     * One side of the image bounds. isOutside tests the first point of the array in image
     * coordinates. clampToSide puts that point on the side, taking the other coordinate from
     * RectMatrixUtilities with the whole array before overwriting the point, because that call
     * reads it.
     */
    private enum SIDE {
        TOP {
            @Override
            boolean isOutside(final float[] point, final Rect bounds) {
                return point[1] < bounds.top;
            }

            @Override
            void clampToSide(final float[] point, final Rect bounds) {
                point[0] = RectMatrixUtilities.getXForY(point, bounds.top);
                point[1] = bounds.top;
            }
        },
        BOTTOM {
            @Override
            boolean isOutside(final float[] point, final Rect bounds) {
                return point[1] > bounds.bottom;
            }

            @Override
            void clampToSide(final float[] point, final Rect bounds) {
                point[0] = RectMatrixUtilities.getXForY(point, bounds.bottom);
                point[1] = bounds.bottom;
            }
        },
        LEFT {
            @Override
            boolean isOutside(final float[] point, final Rect bounds) {
                return point[0] < bounds.left;
            }

            @Override
            void clampToSide(final float[] point, final Rect bounds) {
                point[1] = RectMatrixUtilities.getYForX(point, bounds.left);
                point[0] = bounds.left;
            }
        },
        RIGHT {
            @Override
            boolean isOutside(final float[] point, final Rect bounds) {
                return point[0] > bounds.right;
            }

            @Override
            void clampToSide(final float[] point, final Rect bounds) {
                point[1] = RectMatrixUtilities.getYForX(point, bounds.right);
                point[0] = bounds.right;
            }
        };

        abstract boolean isOutside(final float[] pointInImage, Rect imageRect);

        abstract void clampToSide(final float[] pointInImage, Rect imageRect);
    }


    /**
     * Works on scratchRect so that rect only changes when the final corner is finite. Returns true
     * when some clamp moved the corner.
     */
    @MainThread
    private boolean applyDragToRect(final Transformation transformation, final
    MultiRect rect, @Size(2) final float[] position, final boolean aspectLocked) {
        scratchRect.set(rect);
        boolean moved = false;
        // With a locked aspect, the finger position is tested in image coordinates against each
        // side. When it is outside, the line from the active corner to the opposite corner is
        // clamped to that side and mapped back. If no side clamps, the corner simply follows the
        // finger.
        if (aspectLocked) {
            Matrix matrix = transformation.getInverted();
            float[] data = new float[4];
            for (SIDE side : SIDE.values()) {
                data[0] = position[0];
                data[1] = position[1];
                // mapPoints transforms two points here, but only the first pair holds the finger
                // position that isOutside reads.
                matrix.mapPoints(data);
                if (side.isOutside(data, imageRect)) {
                    float[] pA = scratchRect.getPoint(activeEdge);
                    float[] pB = scratchRect.getPoint(activeEdge.opposite());
                    data[0] = pA[0];
                    data[1] = pA[1];
                    data[2] = pB[0];
                    data[3] = pB[1];

                    matrix.mapPoints(data);

                    side.clampToSide(data, imageRect);

                    if (isFinite(data[0]) && isFinite(data[1])) {
                        transformation.mapPoints(data);
                        scratchRect.setPoint(activeEdge, data[0], data[1]);
                        moved = true;
                    }
                }
            }
            if (!moved) {
                scratchRect.setPoint(activeEdge, position);
            }
        } else {
            // Without a lock, the corner follows the finger, then both neighbouring corners and
            // finally the active corner are each clamped along their line to a second corner given
            // by the neighbour calls.
            scratchRect.setPoint(activeEdge, position);

            moved |= clampEdges(transformation, activeEdge.horizontalNeighbor(),
                    activeEdge.horizontalNeighbor().verticalNeighbor(), scratchRect);
            moved |= clampEdges(transformation, activeEdge.verticalNeighbor(),
                    activeEdge.verticalNeighbor().horizontalNeighbor(), scratchRect);

            moved |= clampEdges(transformation, activeEdge,
                    activeEdge.opposite(), scratchRect);


        }

        // Sanity check
        float[] pos = scratchRect.getPoint(activeEdge);
        // A NaN or infinite corner leaves rect untouched and reports no move.
        if (isFinite(pos[0]) && isFinite(pos[1])) {
            rect.setPoint(activeEdge, pos);
        } else {
            moved = false;
        }


        return moved;
    }

    @AnyThread
    protected void updateTransformSettings(final Transformation transformation, final MultiRect rect) {
        transformSettings.applyTransformation(transformation, rect);
    }


    private float[] edgePoints;

    /**
     * Euclidean distance, for example from (0, 0) to (3, 4) it is 5.
     */
    private float distance(@Size(2) final float[] position, @Size(2) final float[]
            point) {
        float x = position[0] - point[0];
        float y = position[1] - point[1];
        float squareDist = x * x + y * y;
        return (float) Math.sqrt(squareDist);
    }


    /**
     * For each side, maps staticEdge and dynEdge into image coordinates. If staticEdge lies
     * outside, it is moved onto that side along the line to dynEdge and mapped back. Non-finite
     * results are dropped. Returns true if any side moved it.
     */
    public boolean clampEdges(final Transformation transformation, final
    RectEdge staticEdge, final RectEdge dynEdge, final MultiRect rect) {
        Matrix matrix = transformation.getInverted();
        float[] data = new float[4];
        boolean moved = false;
        for (SIDE side : SIDE.values()) {
            float[] pA = rect.getPoint(staticEdge);
            float[] pB = rect.getPoint(dynEdge);
            data[0] = pA[0];
            data[1] = pA[1];
            data[2] = pB[0];
            data[3] = pB[1];

            matrix.mapPoints(data);
            if (side.isOutside(data, imageRect)) {
                side.clampToSide(data, imageRect);

                if (isFinite(data[0]) && isFinite(data[1])) {
                    transformation.mapPoints(data);
                    rect.setPoint(staticEdge, data[0], data[1]);
                    moved = true;
                }
            }
        }
        return moved;
    }

    public static boolean isFinite(final float value) {
        // NaN fails value == value, and both infinities exceed Float.MAX_VALUE, so only real
        // numbers pass.
        return value == value && Math.abs(value) <= Float.MAX_VALUE;
    }

    @Override
    public boolean isReady() {
        // Always reports this layer as not ready.
        return false;
    }

    @Override
    public void setImageRect(@NonNull final Rect rect) {
        // Keeps the caller's Rect object itself, so later changes to it show here; imageRectF is a
        // separate RectF copy.
        imageRect = rect;
        imageRectF = new RectF(imageRect);
    }

    /**
     * Any two instances of the same runtime class are equal, whatever their state.
     */
    @Override
    public boolean equals(Object o) {
        // self check
        if (this == o) {
            return true;
        }
        // null check
        // type check and cast
        return !(o == null || getClass() != o.getClass());
    }


}
