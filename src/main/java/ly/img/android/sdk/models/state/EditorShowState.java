package ly.img.android.sdk.models.state;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.MainThread;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;

import java.util.HashSet;

import ly.img.android.sdk.decoder.ImageFileFormat;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.tools.BrushEditorTool;
import ly.img.android.sdk.tools.EditorToolMenu;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.android.sdk.tools.FrameEditorTool;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.utils.ImageViewUtil;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.views.UIOverlayDrawer;
import ly.img.sdk.android.annotations.StateEvents;

/**
 * This class holds the UI state of the editor view: the view bounds, the image rect,
 * the current {@link EditMode} and the transformation of the image view.
 * <p/>
 * Changes are published as {@link Event}s.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class EditorShowState extends StateObservable<EditorShowState.Event> {
    @StateEvents
    public enum Event {
        /**
         * Fires after the view bounds changed
         */
        CHANGE_SIZE,
        /**
         * Fires after we calculate a new image Rect in our Image view
         */
        IMAGE_RECT,
        /**
         * Fires after the edit mode changed
         */
        EDIT_MODE,
        /**
         * Fires after the editor is ready to edit
         */
        IS_READY,
        /**
         * Fires after we set a bottom cut off
         */
        STAGE_OVERLAP,
        /**
         * Fires if the first preview render was successfully done
         */
        PREVIEW_IS_READY,
        /**
         * Fire after the transformation of the image view changed
         */
        TRANSFORMATION,
        /**
         * Fire after the UI overlay was invalidated
         */
        UI_OVERLAY_INVALID,
        /**
         * A Double Tap was detected on the ui layer
         */
        LAYER_DOUBLE_TAPPED,
        /**
         * Some thing published a change witch has an effect to the
         * preview, so do rerender the preview
         */
        PREVIEW_DIRTY,
        /**
         * A new preview is rendered and displayed on screen
         */
        PREVIEW_RENDERED,
        /**
         * The ui layer touch start
         */
        LAYER_TOUCH_START,
        /**
         * The ui layer touch end
         */
        LAYER_TOUCH_END
    }

    // The set keeps one entry per drawer, so adding the same drawer twice has no further effect.
    // getOverlayDrawers() hands out this same set, so changes made through it show up here.
    private HashSet<UIOverlayDrawer> overlayDrawers = new HashSet<>();


    /**
     * This Var holds the rect for the UI Image view.
     */
    private Rect imageRect;
    private MultiRect imageMultiRect = MultiRect.create();
    private EditMode editMode;
    private boolean ready = false;
    private boolean previewReady = false;
    private TransformSettings transformSettings;
    private Transformation transformation = null;
    private Transformation animationStart = new Transformation();
    private Transformation animationEnd = new Transformation();
    private ValueAnimator transformationAnimator = null;
    private Rect viewRect = new Rect();
    private Rect visibleRect = new Rect();

    /**
     * Contains the last set Image View scale as transformation float
     */
    private float currentScale = 1f;
    // Starts at 0, so the first samples are pulled toward 0 until enough samples have been added.
    private float smoothedScale = 0f;
    /**
     * {{@link #setDownScaleFactorInCropMode(float)}
     */
    private float downScaleFactorInCropMode = 1.25f;
    /**
     * {{@link #setDownScaleFactorInFrameMode(float)}
     */
    private float downScaleFactorInFrameMode = 1.1f;
    private boolean pngFormat = false;
    // Each new sample counts for 1/30 of the smoothed value; see addScaleSample(float).
    private float smoothingFactor = 30f;
    // -1 means no overlap has been set; computeVisibleRect() only applies positive values.
    private int stageOverlapHeight = -1;
    private Transformation rotationTransform = new Transformation();
    // These two arrays are reused by every zoomToRectWithScale call. The animator listener keeps
    // references to them, so it applies whatever values they hold when the animation ends.
    private final float[] sourcePoints = new float[2];
    private final float[] targetPoints = new float[2];
    private TransformationAnimatorListener animatorListener = new TransformationAnimatorListener();
    private long fps = 0;
    private long layerFrames = 0;
    private boolean imageBorderVisible = true;

    public EditorShowState() {
        super(Event.class);
    }

    @Override
    protected void attach(final StateHandler stateHandler) {
        super.attach(stateHandler);
        // transformSettings stays null until attach, so every method that reads it must run after
        // attach.
        transformSettings = stateHandler.getStateModel(TransformSettings.class);
    }


    /**
     * Means we should redraw the whole picture because a possible UI setting has changed.
     */
    public void invalidatePreview() {
        dispatchEvent(Event.PREVIEW_DIRTY);
    }


    /**
     * Adds a scale sample to the smoothed scale
     *
     * @param newSample the new scale value
     */
    public void addScaleSample(float newSample) {
        // Exponential moving average with weight 1/smoothingFactor. Example: from 0 with factor
        // 30, a sample of 30 gives (0 * 29 + 30) / 30 = 1.
        smoothedScale = (smoothedScale * (smoothingFactor - 1) + newSample) / smoothingFactor;
    }

    /**
     * Returns the smoothed scale of the added samples.
     *
     * @return the current smoothed scale, rounded to an integer
     */
    public int getSmoothedScale() {
        return Math.round(smoothedScale);
    }


    /**
     * Set the bounds of the view, so we know where we could draw our self.
     *
     * @param left   is view left relative to the whole screen
     * @param top    is view top relative to the whole screen
     * @param width  of the view display
     * @param height of the view display
     * @return the Instance it self for chaining
     */
    public EditorShowState setViewBounds(int left, int top, int width, int height) {
        // Rect.set takes right and bottom, not width and height. Example: left 10, width 100 gives
        // right 110.
        viewRect.set(left, top, width + left, height + top);
        dispatchEvent(Event.CHANGE_SIZE);
        return this;
    }

    /**
     * We just redirect the Double Tap event so pseudo UI tools could catch it
     */
    public void onLayerDoubleTapped() {
        dispatchEvent(Event.LAYER_DOUBLE_TAPPED);
    }

    /**
     * Should be called if the preview is successfully rendered
     */
    @WorkerThread
    public void onPreviewRendered() {
        // PREVIEW_IS_READY fires only for the first render; PREVIEW_RENDERED fires after every
        // render.
        if (!previewReady) {
            previewReady = true;
            dispatchEvent(Event.PREVIEW_IS_READY);
        }

        dispatchEvent(Event.PREVIEW_RENDERED);
    }


    /**
     * Set from outside a bottom cutted dead space cause by a SDK UI which sits
     * on the bottom border of the {@link #visibleRect}.
     *
     * @param stageOverlapHeight the dead space
     */
    public void setStageOverlapHeight(int stageOverlapHeight) {
        this.stageOverlapHeight = stageOverlapHeight;
        dispatchEvent(Event.STAGE_OVERLAP);
    }

    /**
     * Calculates the {@link #visibleRect} where is to draw upon.
     *
     * @return bounds of draw able view
     */
    private Rect computeVisibleRect() {
        visibleRect.set(viewRect);

        // The overlap height is compared with viewRect.bottom in the same screen coordinates,
        // before the rect is moved to the origin.
        if (stageOverlapHeight > 0) {
            visibleRect.bottom = Math.min(viewRect.bottom, stageOverlapHeight);
        }

        // offsetTo keeps the size. Example: top 100 with bottom clipped to 700 becomes 0..600. The
        // centers used for zooming are therefore view-local.
        visibleRect.offsetTo(0, 0);

        return visibleRect;
    }

    /**
     * Returns the the dead space cause by a SDK UI which sits
     * on the bottom border of the {@link #visibleRect}.
     *
     * @return stage overlap height
     */
    public int getStageOverlapHeight() {
        return stageOverlapHeight;
    }

    public void onLayerTouchStart() {
        dispatchEvent(Event.LAYER_TOUCH_START);
    }

    public void onLayerTouchEnd() {
        dispatchEvent(Event.LAYER_TOUCH_END);
    }


    @MainThread
    protected void updateFromSettings(TransformSettings settings) {
        MultiRect polygon = settings.toRelativeRectInImage(MultiRect.obtain());
        // Re-zooms to the current crop at once, without animation, using the factor of the current
        // edit mode.
        zoomToRectWithScale(polygon, getDownScaleFactor(), false);
        polygon.recycle();
    }


    /**
     * Calculate the down scale factor concerning which {@link EditMode} is active.
     * The crop mode and the frame mode use their own factor, all other modes use no down scale.
     *
     * @return down scale factor for the current mode
     */
    private float getDownScaleFactor() {
        // Any other mode, including a null edit mode, uses a factor of 1.
        if (editMode == EditMode.CROP) {
            return downScaleFactorInCropMode;
        } else if (editMode == EditMode.FRAME) {
            return downScaleFactorInFrameMode;
        }

        return 1f;
    }

    /**
     * @see #getDownScaleFactor()
     */
    @Keep
    public float getDownScaleFactorInCropMode() {
        return downScaleFactorInCropMode;
    }

    /**
     * @see #getDownScaleFactor()
     */
    @Keep
    public void setDownScaleFactorInCropMode(float downScaleFactorInCropMode) {
        this.downScaleFactorInCropMode = downScaleFactorInCropMode;
        // Applies the new factor immediately. This needs an attached state and the main thread,
        // because updateFromSettings is @MainThread.
        updateFromSettings(transformSettings);
    }

    /**
     * @see #getDownScaleFactor()
     */
    @Keep
    public float getDownScaleFactorInFrameMode() {
        return downScaleFactorInFrameMode;
    }

    /**
     * @see #getDownScaleFactor()
     */
    @Keep
    public void setDownScaleFactorInFrameMode(float downScaleFactorInFrameMode) {
        this.downScaleFactorInFrameMode = downScaleFactorInFrameMode;
        updateFromSettings(transformSettings);
    }

    /**
     * Set a new {@link #transformation}
     *
     * @param scale       the new scale for the {@link #transformation }
     * @param sourcePoint ie zoom start point
     * @param targetPoint ie zoom end point
     */
    @MainThread
    public void applyTransformation(float scale, float[] sourcePoint, float[] targetPoint) {
        // A running animation must be cancelled first. Otherwise its end callback would apply its
        // own target over this transformation.
        if (transformationAnimator != null) {
            transformationAnimator.cancel();
        }

        currentScale = scale;
        // Mutates the existing transformation in place, so it must already exist;
        // getTransformation() creates it. currentScale is only updated here, not per animation
        // frame.
        transformation.setTransform(scale, transformSettings.getRotation(), transformSettings.isHorizontalFlip(), sourcePoint, targetPoint);
        dispatchEvent(Event.TRANSFORMATION);
    }

    /**
     * Zooms to the given (cropped) polygon with a specific scale factor.
     * To use the default factor of this Mode see {@link #zoomToRect(MultiRect, boolean)}
     *
     * @param rect     to zoom to
     * @param downZoom factor
     * @param animated run animation
     */
    @MainThread
    public void zoomToRectWithScale(final MultiRect rect, float downZoom, boolean animated) {

        rotationTransform.reset();
        rotationTransform.setRotate(transformSettings.getRotation());

        final Rect vr = computeVisibleRect();
        // Fits the rect into the visible area, shrunk by downZoom, and never goes below 0.1.
        // Example: area 1000x800, rect 500x500, downZoom 1.25 gives min(1000/625, 800/625) = 1.28.
        float nScale = Math.max(Math.min(
                vr.width() / (rect.width() * downZoom),
                vr.height() / (rect.height() * downZoom)), 0.1f);

        sourcePoints[0] = rect.centerX();
        sourcePoints[1] = rect.centerY();
        targetPoints[0] = vr.centerX();
        targetPoints[1] = vr.centerY();

        if (animated) {
            // Starts after a 200 ms delay and runs for 500 ms.
            animateTransformation(200, 500, nScale, sourcePoints, targetPoints);

        } else {
            applyTransformation(nScale, sourcePoints, targetPoints);
        }
    }

    /**
     * Zooms to the given (cropped) polygon
     * This uses the default scale factor of the current Mode calculated by {@link #getDownScaleFactor()}
     *
     * @param rect     to zoom to
     * @param animated run animation
     */
    @MainThread
    public void zoomToRect(final MultiRect rect, boolean animated) {
        zoomToRectWithScale(rect, getDownScaleFactor(), animated);
    }

    @MainThread
    public void animateTransformation(int startDelay, int duration, float targetScale, @Size(2) float[] targetCenter, @Size(2) float[] targetPoints) {
        if (transformationAnimator != null) {
            transformationAnimator.cancel();
        }

        // Copies the current transformation as the start value, so transformation must not be null
        // here.
        animationStart.set(transformation);
        animationEnd.reset();
        animationEnd.setTransform(targetScale, transformSettings.getRotation(), transformSettings.isHorizontalFlip(), targetCenter, targetPoints);

        // The animator is built once and reused. Listeners are added only on creation; later runs
        // only replace the start and end values.
        if (transformationAnimator == null) {
            transformationAnimator = ObjectAnimator.ofObject(Transformation.EVALUATOR, animationStart, animationEnd);

            transformationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame swaps in the evaluated Transformation object and fires
                    // TRANSFORMATION. currentScale stays unchanged until the end listener calls
                    // applyTransformation.
                    setTransformation((Transformation) animation.getAnimatedValue());
                }
            });

            transformationAnimator.addListener(animatorListener);

        } else {
            transformationAnimator.setObjectValues(animationStart, animationEnd);
        }

        // Cleared here because the cancel() above sets the flag through onAnimationCancel.
        animatorListener.cancelled = false;
        animatorListener.targetScale = targetScale;
        // Stores references, not copies; changing these arrays before the end changes the final
        // transformation.
        animatorListener.targetCenter = targetCenter;
        animatorListener.targetPoints = targetPoints;
        transformationAnimator.setStartDelay(startDelay);
        transformationAnimator.setDuration(duration);
        transformationAnimator.start();
    }

    /**
     * Calculate from a relative uiRect a rect which flis and rotates relative to a given transformation
     * <p>
     * See {@link TransformSettings#transformRect(MultiRect, Transformation)}
     *
     * @param uiRect      to transform
     * @param transformer to use
     * @return A Polygon wich refers to the values of the given {@link Rect}
     */
    public MultiRect transformRectWith(Transformation transformer, final MultiRect uiRect) {
        TransformSettings ts = getSettingsModel(TransformSettings.class);
        return ts.transformRect(uiRect, transformer);
    }

    /**
     * Calculate from a relative uiRect a relative crop in the displayed image which it needs to display the UI rect
     * correctly. This method does NOT use the {@link #transformation} matrix.
     * <p>
     * See {@link TransformSettings#toRelativeRectInImage(MultiRect)}
     *
     * @param uiRect to transform
     * @return A Polygon wich refers to the values of the given {@link Rect}
     */
    public MultiRect transformRect(final MultiRect uiRect) {

        TransformSettings ts = getSettingsModel(TransformSettings.class);
        return ts.toRelativeRectInImage(uiRect);
    }

    /**
     * Returns the scale float of the current {@link #transformation}
     *
     * @return the zoom float for the image canvas
     */
    public float getCurrentScale() {
        return currentScale;
    }

    /**
     * Returns the rotation in degree
     *
     * @return the rotation in degree
     */
    public float getRotation() {
        return transformSettings.getRotation();
    }


    /**
     * Returns the current image view {@link #transformation} to
     * display the image or and other canvas objects.
     *
     * @return the current transform matrix
     */
    public Transformation getTransformation() {
        // The field must be assigned before updateFromSettings, because that call ends in
        // applyTransformation, which writes into this object.
        if (transformation == null) {
            transformation = new Transformation();
            updateFromSettings(transformSettings);
        }
        return transformation;
    }

    /**
     * Set a new image view transformation matrix. All views will evaluate and do their draw
     *
     * @param transformation the new matrix
     */
    public void setTransformation(Transformation transformation) {
        // Replaces the reference without touching currentScale or a running animation.
        this.transformation = transformation;
        dispatchEvent(Event.TRANSFORMATION);
    }


    /**
     * Returns the available {@link UIOverlayDrawer}
     */
    public HashSet<UIOverlayDrawer> getOverlayDrawers() {
        return overlayDrawers;
    }

    /**
     * add a {@link UIOverlayDrawer} to the stack. The added Elements do not drawn by them self.
     *
     * @param uiInteractor the element to add
     */
    public void addOverlayDrawer(UIOverlayDrawer uiInteractor) {
        overlayDrawers.add(uiInteractor);
    }

    public void removeOverlayDrawer(UIOverlayDrawer uiInteractor) {
        overlayDrawers.remove(uiInteractor);
    }


    /**
     * Returns the current {@link EditMode}
     *
     * @return the current {@link EditMode}
     */
    public EditMode getEditMode() {
        return editMode;
    }

    /**
     * Set the current {@link EditMode}.
     *
     * @param editMode new mode to set
     */
    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
        dispatchEvent(Event.EDIT_MODE);
    }

    @MainThread
    protected void updateEditModeFromTool(EditorMenuState editorMenuState) {
        Class<?> toolClass = editorMenuState.getCurrentTool().getClass();
        // The first matching check wins. A tool matching none of these leaves the edit mode
        // unchanged.
        if (EditorToolMenu.class.isAssignableFrom(toolClass) || StickerEditorTool.class.isAssignableFrom(toolClass)) {
            setEditMode(EditMode.STICKER);
        } else if (TransformEditorTool.class.isAssignableFrom(toolClass)) {
            setEditMode(EditMode.CROP);
        } else if (FocusEditorTool.class.isAssignableFrom(toolClass)) {
            setEditMode(EditMode.FOCUS);
        } else if (FrameEditorTool.class.isAssignableFrom(toolClass)) {
            setEditMode(EditMode.FRAME);
        } else if (BrushEditorTool.class.isAssignableFrom(toolClass)) {
            setEditMode(EditMode.DRAW);
        }
    }

    /**
     * Return the height of the {@link #viewRect}
     */
    public int getViewHeight() {
        return viewRect.height();
    }

    /**
     * Marks the editor as ready, see {@link #ready}
     */
    public void markReady() {
        ready = true;
        dispatchEvent(Event.IS_READY);
    }

    /**
     * Return true if the source image is a png.
     * It is equal to {@link EditorLoadSettings#getImageFormat()} == {@link ImageFileFormat#PNG}
     */
    public boolean isPngFormat() {
        return pngFormat;
    }

    /**
     * Fire a signal for when the UI overlay does not match the screen.
     */
    public void invalidateUiOverlay() {
        dispatchEvent(Event.UI_OVERLAY_INVALID);
    }

    /**
     * This method returns true if the {@link UIOverlayDrawer} system is ready for drawing.
     */
    public boolean isReady() {
        return ready;
    }


    /**
     * This method returns true if the {@link UIOverlayDrawer} system is ready for drawing
     * and the first preview is rendered.
     */

    public boolean isFullyReady() {
        return ready && previewReady;
    }


    /**
     * Returns the view width
     *
     * @return the view width
     */
    public int getViewWidth() {
        return viewRect.width();
    }

    @AnyThread
    protected void applyLoadSettings(EditorLoadSettings evt) {
        // Without image info, the image rect and zoom stay as they were.
        if (!evt.hasImageInfo()) {
            return;
        }

        // Skipped until the view bounds are known, so imageRect stays null until both the image
        // info and a non-empty view exist.
        if (viewRect.width() > 0 && viewRect.height() > 0) {
            pngFormat = evt.getImageFormat() == ImageFileFormat.PNG;
            imageRect = ImageViewUtil.getBitmapRectCenterInside(evt.getImageWidth(), evt.getImageHeight(), viewRect.width(), viewRect.height());

            imageMultiRect.set(imageRect);

            dispatchEvent(Event.IMAGE_RECT);

            // This method may run on any thread, but zooming is @MainThread, so the zoom is posted
            // there.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // Every MultiRect from obtain() is given back with recycle() after use.
                    MultiRect polygon = transformRect(MultiRect.obtain());
                    zoomToRect(polygon, false);
                    polygon.recycle();
                }
            });
        }
    }

    /**
     * Returns the image rect
     *
     * @return the image rect
     */
    public Rect getImageRect() {
        return imageRect;
    }

    public MultiRect getImageMultiRect() {
        return imageMultiRect;
    }

    /**
     * The image rect mapped by the transformation (its bounds), written into rect.
     */
    public MultiRect computeImageRect(Transformation transformation, MultiRect rect) {
        rect.set(imageMultiRect);
        transformation.mapRect(rect);
        return rect;
    }

    /**
     * Frames per second of the GL preview, as measured by its last frame.
     */
    public void setFps(long fps) {
        this.fps = fps;
    }

    public long getFps() {
        return fps;
    }

    /**
     * A canvas layer finished drawing a frame.
     */
    public void onLayerDrawn() {
        layerFrames++;
    }

    /**
     * Whether the crop tool outlines the image.
     */
    public boolean isImageBorderVisible() {
        return imageBorderVisible;
    }

    /**
     * Returns the view rect
     *
     * @return the view rect
     */
    public Rect getViewRect() {
        return viewRect;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private class TransformationAnimatorListener implements Animator.AnimatorListener {
        float targetScale;
        @Size(2)
        float[] targetCenter;
        @Size(2)
        float[] targetPoints;
        boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animation) {
            // Clears a cancel left over from an earlier run of the reused animator.
            cancelled = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A cancelled animation must not jump to its target; the cancelling call sets its own
            // transformation instead.
            if (!cancelled) {
                applyTransformation(targetScale, targetCenter, targetPoints);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
