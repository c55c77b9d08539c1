package ly.img.android.sdk.models.state;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.AnyThread;
import android.support.annotation.FloatRange;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.layer.TransformUILayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RelativeRectFast;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.constant.ForceCrop;
import ly.img.android.sdk.models.constant.RevertStrategy;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.sdk.android.annotations.StateEvents;

/**
 * TransformSettings represents the current state of all transformations
 *
 */
public class TransformSettings extends Settings<TransformSettings.Event> implements LayerListSettings.LayerSettings {
    public static final Parcelable.Creator<TransformSettings> CREATOR = new Parcelable.Creator<TransformSettings>() {
        @Override
        public TransformSettings createFromParcel(Parcel in) {
            return new TransformSettings(in);
        }

        @Override
        public TransformSettings[] newArray(int size) {
            return new TransformSettings[size];
        }
    };

    /**
     * All possible transformations events
     *
     */
    @StateEvents
    public enum Event {

        /**
         * Transform state reverted
         */
        STATE_REVERTED,

        /**
         * AspectConfigInterface got changed
         */
        ASPECT,

        /**
         * Cropped rect changed
         */
        CROP_RECT,

        /**
         * Rotation changed
         */
        ROTATION,

        /**
         * The 90 degree orientation changed
         */
        ORIENTATION,

        /**
         * Rotation offset changed
         */
        ORIENTATION_OFFSET,

        /**
         * Horizontal flip changed
         */
        HORIZONTAL_FLIP,

        /**
         * Triggered by setter which only translate the cropped rect
         */
        CROP_RECT_TRANSLATE,

        /**
         * Transform preview (gl surface) marked as "dirty", at its state has been changed
         */
        PREVIEW_DIRTY,
    }

    @RevertibleField
    private AspectConfigInterface aspectConfig;

    @RevertibleField(derived = true)
    private double aspectRatio;

    @RevertibleField
    private boolean horizontalFlip;

    @RevertibleField
    private boolean aspectLocked;

    @RevertibleField
    protected int rotationDegrees;

    @RevertibleField
    private float rotationOffset;

    @RevertibleField(
            strategy = RevertStrategy.CLONE_REVERT
    )
    private RelativeRectFast cropRect;

    private ForceCrop forceCrop;
    private double minSize;
    private Rect imageRect;
    private WeakReference<TransformUILayer> layerRef;
    private RectF tempRect;
    private Transformation transformation;

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        return getOrCreateLayer(context);
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return getUiLayer();
    }

    /**
     * Creates and initialize the transform settings
     */
    public TransformSettings() {
        super(Event.class);
        // Same defaults as the parcel constructor; aspectRatio -1 means "no ratio set" (see
        // getAspectRatio).
        aspectConfig = null;
        aspectRatio = -1;
        horizontalFlip = false;
        aspectLocked = false;
        rotationDegrees = 0;
        rotationOffset = 0;
        minSize = 0;
        // Default crop covers the whole image, 0..1 on both axes.
        cropRect = new RelativeRectFast(0, 0, 1, 1, 1);
        forceCrop = ForceCrop.SHOW_WHEN_CROP_UNMATCHED;
        imageRect = new Rect();
        layerRef = new WeakReference<>(null);
        tempRect = new RectF();
        transformation = new Transformation();

        // Push CROP_RECT state
        dispatchEvent(Event.CROP_RECT);
    }

    /**
     * Called by android to deploy the object
     *
     * @param in The parcel from where the object should de deployed
     */
    protected TransformSettings(Parcel in) {
        super(in);
        // Defaults are set before reading so that with TRANSFORM disabled the object matches a
        // freshly constructed one.
        aspectConfig = null;
        aspectRatio = -1;
        horizontalFlip = false;
        aspectLocked = false;
        rotationDegrees = 0;
        rotationOffset = 0;
        minSize = 0;
        cropRect = new RelativeRectFast(0, 0, 1, 1, 1);
        forceCrop = ForceCrop.SHOW_WHEN_CROP_UNMATCHED;
        imageRect = new Rect();
        layerRef = new WeakReference<>(null);
        tempRect = new RectF();
        transformation = new Transformation();

        // Read order must mirror writeToParcel; both sides check the same feature.
        if (PESDK.hasFeature(Feature.TRANSFORM)) {
            aspectConfig = in.readParcelable(AspectConfigInterface.class.getClassLoader());
            aspectRatio = in.readDouble();
            horizontalFlip = in.readByte() != 0;
            aspectLocked = in.readByte() != 0;
            rotationDegrees = in.readInt();
            rotationOffset = in.readFloat();
            cropRect = in.readParcelable(RelativeRectFast.class.getClassLoader());
            int forceCropIn = in.readInt();
            // -1 is the marker for a null forceCrop; other values are ForceCrop ordinals.
            forceCrop = forceCropIn != -1 ? ForceCrop.values()[forceCropIn] : null;
        }

        // Push CROP_RECT state
        dispatchEvent(Event.CROP_RECT);
    }

    @Override
    public boolean isBusy() {
        // Busy when anything differs from the untouched state: crop not the full image, fine
        // rotation beyond 0.001 degrees, a 90-degree step, a fixed aspect, or a flip.
        return !cropRect.approximatelyEquals(0, 0, 1, 1)
                || Math.abs(rotationOffset) > .001f
                || rotationDegrees != 0
                || (aspectConfig != null && !aspectConfig.isFreeCrop())
                || horizontalFlip;
    }

    @MainThread
    protected void initFromState(EditorShowState showState, EditorLoadSettings loadSettings) {
        imageRect = showState.getImageRect();
        AspectConfigInterface config = getAspectConfig();
        // Resolves the effective aspect config and updates aspectLocked and aspectRatio before the
        // force-crop check below uses it.
        setAspectConfig(config);

        double minImageSize = Math.min(loadSettings.getImageWidth(), loadSettings.getImageHeight());
        // Minimum crop size is 64 pixels of the shorter image side, in relative units: a 1000x800
        // image gives 64/800 = 0.08, and any side of 64 px or less gives 1.
        double minCropSize = Math.min(1, 64 / minImageSize);
        minSize = minCropSize;

        float imageRatioF = (float) imageRect.width() / imageRect.height();
        float ratioDiff = Math.abs(config.getAspect().floatValue() - imageRatioF);

        // "&&" binds tighter than "||": SHOW_ALWAYS always opens the tool,
        // SHOW_WHEN_CROP_UNMATCHED only for a fixed aspect more than 0.01 off the image ratio,
        // e.g. 1.0 against 4:3 = 1.333.
        if (forceCrop == ForceCrop.SHOW_ALWAYS ||
                forceCrop == ForceCrop.SHOW_WHEN_CROP_UNMATCHED &&
                (!config.isFreeCrop() && ratioDiff > 0.01)) {
            TransformEditorTool transformTool = null;
            PESDKConfig pesdkConfig = getSettingsModel(PESDKConfig.class);
            // If several configured tools match, the last one wins; with none, a default crop tool
            // is opened instead.
            for (ToolConfigInterface toolConfig : pesdkConfig.getTools()) {
                if (toolConfig instanceof TransformEditorTool) {
                    transformTool = (TransformEditorTool) toolConfig;
                }
            }

            if (transformTool != null) {
                getStateModel(EditorMenuState.class).openTool(transformTool);
            } else {
                getStateModel(EditorMenuState.class).openTool(new TransformEditorTool(
                        R.string.imgly_tool_name_crop,
                        R.drawable.imgly_icon_tool_transform));
            }
        }

        // Called last so the stored initial state already contains the aspect config set above.
        saveInitState();
    }

    /**
     * Returns the current used aspect configuration presented by an AspectConfigInterface
     *
     * @return used aspect configuration
     */
    public AspectConfigInterface getAspectConfig() {
        // A derived config is returned but not stored, so it is worked out again on each call
        // while the field is null.
        AspectConfigInterface aspectConfig = this.aspectConfig;
        if (aspectConfig == null) {
            PESDKConfig pesdkConfig = getStateModel(PESDKConfig.class);
            CropAspectConfig landscape = pesdkConfig.getLandscapeAspect();
            CropAspectConfig portrait = pesdkConfig.getPortraitAspect();
            EditorLoadSettings editorLoadSettings = getSettingsModel(EditorLoadSettings.class);
            int width = editorLoadSettings.getImageWidth();
            int height = editorLoadSettings.getImageHeight();

            // Without a known width (-1) and without a landscape aspect, the first configured
            // aspect is used.
            if (width == -1 && landscape == null) {
                aspectConfig = pesdkConfig.getAspectConfigs().get(0);
            } else {
                if(landscape == null) {
                    float ratio = (float) width / height;
                    float minDiff = Float.MAX_VALUE;
                    for (AspectConfigInterface _aspectConfig : pesdkConfig.getAspectConfigs()) {
                        float diff = Math.abs(_aspectConfig.getAspect().floatValue() - ratio);
                        // A free-crop entry is returned as soon as it is reached, even if an
                        // earlier entry matched the image ratio more closely.
                        if (_aspectConfig.isFreeCrop()) {
                            return _aspectConfig;
                        } else if (minDiff > diff) {
                            minDiff = diff;
                            aspectConfig = _aspectConfig;
                        }
                    }
                } else {
                    // A ratio of exactly 1 (square) counts as portrait.
                    aspectConfig = ((float) width / height) > 1 ? landscape : portrait;
                }
            }
        }
        return aspectConfig;
    }

    /**
     * Set the used aspect configuration by an AspectConfigInterface implementing classes
     *
     * @param aspectConfig AspectConfigInterface implementing object
     * @return self object
     */
    public TransformSettings setAspectConfig(AspectConfigInterface aspectConfig) {
        this.aspectConfig = aspectConfig;
        // The argument must be non-null. Free crop only unlocks; aspectRatio keeps its previous
        // value.
        if (this.aspectConfig.isFreeCrop()) {
            aspectLocked = false;
        } else {
            aspectLocked = true;
            BigDecimal newRatio = this.aspectConfig.getAspect();
            if (newRatio != null) {
                aspectRatio = newRatio.doubleValue();
            } else {
                // A fixed config without a ratio falls back to the -1 "unset" marker.
                aspectRatio = -1;
            }
        }
        dispatchEvent(Event.ASPECT);
        return this;
    }

    /**
     * Notifies PREVIEW_DIRTY
     */
    public void invalidatePreview() {
        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    /**
     * Returns if image is flipped horizontal
     *
     * @return is horizontal flipped
     */
    public boolean isHorizontalFlip() {
        return horizontalFlip;
    }

    /**
     * Sets horizontal flip state
     *
     * @param horizontalFlip flip state
     */
    public void setHorizontalFlip(boolean horizontalFlip) {
        this.horizontalFlip = horizontalFlip;
        dispatchEvent(Event.HORIZONTAL_FLIP);
    }

    /**
     * This triggers the CROP_RECT event
     */
    public void notifyCropRectChanged(){
        dispatchEvent(Event.CROP_RECT);
    }

    @Override
    protected void attach(StateHandler stateHandler) {
        super.attach(stateHandler);
        // Once attached, the field is non-null, so getAspectConfig returns it instead of deriving
        // one from the image size.
        if (aspectConfig == null) {
            aspectConfig = stateHandler.getModel(PESDKConfig.class).getAspectConfigs().get(0);
        }
    }

    /**
     * Returns if aspect ratio is locked
     *
     * @return is aspect ratio is locked
     */
    public boolean isAspectLocked() {
        return aspectLocked;
    }

    /**
     * Returns the current rotation
     *
     * @return current rotation
     */
    public float getRotation() {
        // Normalizes into 0..360 for totals above -360, e.g. 270 + (-100) + 360 = 530, which gives
        // 170. Java % keeps the sign of the left operand.
        return (rotationDegrees + rotationOffset + 360) % 360;
    }

    /**
     * Set the rotation to a specific value
     *
     * @param newValue The new rotation value
     */
    public void setRotation(float newValue) {
        // Splits into the nearest multiple of 90 plus a remainder: 100 gives 90 and offset 10; 350
        // gives 360 and offset -10.
        rotationDegrees = (int) (Math.round(newValue % 360f / 90.0) * 90);
        rotationOffset = newValue - rotationDegrees;
        dispatchEvent(Event.ROTATION);
    }

    public void setOrientation(int newValue) {
        // True only when the new value switches the axis (0 to 90, for example). A change like 0
        // to 180 just updates the degrees and keeps the crop.
        boolean switchesAxis = rotationDegrees % 180 != newValue % 180;


        if (!switchesAxis) {
            rotationDegrees = newValue;
            dispatchEvent(Event.ROTATION);
            dispatchEvent(Event.ORIENTATION);
        } else {
            MultiRect imageBound = toRelativeRectInImage(MultiRect.obtain());
            // Fit to new aspect ratio
            imageBound.set(
                    imageBound.centerX() - imageBound.height() / 2,
                    imageBound.centerY() - imageBound.width() / 2,
                    imageBound.centerX() + imageBound.height() / 2,
                    imageBound.centerY() + imageBound.width() / 2);

            // An unlocked crop adopts the swapped box and inverts the ratio, e.g. 1.5 becomes
            // 0.667. The -1 marker stays -1.
            if (!aspectLocked) {
                setCropRectFromImage(imageBound);
                aspectRatio = 1.0 / aspectRatio;
                rotationDegrees = newValue;
                dispatchEvent(Event.ROTATION);
                dispatchEvent(Event.ORIENTATION);
                dispatchEvent(Event.CROP_RECT_TRANSLATE);
            } else {
                // A locked crop looks for a configured aspect within 0.01 of the inverse ratio,
                // and the last match wins. With none, only the rotation changes and the crop and
                // aspect stay.
                boolean swapped = false;
                double newRatio = 1.0 / aspectRatio;
                for (AspectConfigInterface config : getSettingsModel(PESDKConfig.class).getAspectConfigs()) {
                    if (Math.abs(config.getAspect().doubleValue() - newRatio) < 0.01) {
                        aspectConfig = config;
                        aspectRatio = config.getAspect().doubleValue();
                        swapped = true;
                    }
                }
                rotationDegrees = newValue;
                dispatchEvent(Event.ROTATION);
                dispatchEvent(Event.ORIENTATION);
                if (swapped) {
                    setCropRectFromImage(imageBound);
                    dispatchEvent(Event.CROP_RECT_TRANSLATE);
                    dispatchEvent(Event.ASPECT);
                }
            }
            // Returns the pooled rect obtained above; it must not be used after this.
            imageBound.recycle();
        }
    }

    /**
     * Returns the rotation in 90 degree steps
     *
     * @return the 90 rotation steps
     */
    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Returns the rotation offset
     *
     * @return the current rotation offset
     */
    public float getRotationOffset() {
        return rotationOffset;
    }

    /**
     * Change the offset of the rotation offset
     *
     * @param rotationOffset The new rotation offset value
     */
    public void setRotationOffset(
            @FloatRange(from = -360, to = 360) float rotationOffset) {
        this.rotationOffset = rotationOffset;
        dispatchEvent(Event.ROTATION);
        dispatchEvent(Event.ORIENTATION_OFFSET);
    }

    public TransformSettings setForceCrop(ForceCrop forceCrop) {
        this.forceCrop = forceCrop;
        return this;
    }


    /**
     * Returns the current cropped rectangle
     *
     * @return the current normalized relative crop rect
     */
    public RelativeRectFast getCropRect() {
        return cropRect;
    }

    /**
     * Returns the current relative crop rect for the given image rect.
     *
     * @return the current relative crop rect for the given image rect
     */
    public RelativeRectFast toRelativeCropRect(Rect imageRectOfImageToMap) {
        // Rewrites the stored crop rect in place and returns that same object, not a copy;
        // setCropRect also dispatches CROP_RECT_TRANSLATE.
        MultiRect absoluteBounds = MultiRect.obtain();
        toRelativeRect(absoluteBounds, imageRectOfImageToMap);

        RelativeRectFast cropRect = getCropRect();
        cropRect.setFromRectBounds(imageRectOfImageToMap, absoluteBounds);
        setCropRect(cropRect);
        absoluteBounds.recycle();

        return cropRect;
    }

    /**
     * Changes the crop rect, enlarged to the minimum size if needed.
     * The given crop rect gets directly used as object reference.
     *
     * @param newCropRect the new relative cropRect
     */
    public void setCropRect(RelativeRectFast newCropRect) {
        // Enlarges a too-small crop around its center and keeps its relative width/height ratio.
        // With minSize 0.1, a 0.05 x 0.025 crop (ratio 2) becomes 0.2 x 0.1.
        if (newCropRect.getWidth() < minSize || newCropRect.getHeight() < minSize) {
            double ratio = newCropRect.getWidth() / newCropRect.getHeight();
            double w, h;
            if (ratio > 1) {
                w = minSize * ratio;
                h = minSize;
            } else {
                w = minSize;
                h = minSize / ratio;
            }

            w /= 2;
            h /= 2;

            newCropRect.setRaw(newCropRect.getCenterX() - w, newCropRect.getCenterY() - h, newCropRect.getCenterX() + w, newCropRect.getCenterY() + h);
        }
        // Stored by reference, so later changes by the caller to newCropRect also change these
        // settings.
        cropRect = newCropRect;
        dispatchEvent(Event.CROP_RECT_TRANSLATE);
    }


    /**
     * Transforms the crop rect and then sets it as the new crop rect.
     *
     * @param transformation The transformation to apply to the rect
     * @param cropRect       the crop rect
     */
    public void applyTransformation(Transformation transformation, MultiRect cropRect) {
        tempRect.set(cropRect);

        // The inverse maps the given rect back out of the transformed space before it is made
        // relative to imageRect.
        transformation.createInverse().applyToRect(tempRect, false);
        // Writes into the existing crop rect object rather than allocating a new one.
        this.cropRect.setFromRectBounds(imageRect, tempRect);

        setCropRect(this.cropRect);
    }

    /**
     * Maps the crop rect into the image rect and applies a transformation to it.
     *
     * @see TransformSettings#transformRect(MultiRect rect, Transformation trans, Rect useImageRect)
     * @return the transformed absolute bounds
     */
    public MultiRect transformRect(MultiRect rect, Transformation trans) {
        return transformRect(rect, trans, imageRect);
    }

    /**
     * Maps the crop rect into the given image rect and applies a transformation to it.
     *
     * @see TransformSettings#transformRect(MultiRect, Transformation)
     */
    public MultiRect transformRect(MultiRect rect, Transformation trans, Rect useImageRect) {
        this.toRelativeRect(rect, useImageRect);
        trans.applyToRect(rect, false);

        return rect;
    }

    /**
     * Fills the given rect with the crop rect mapped into the image rect.
     *
     * @param rect the rect to fill
     *
     * @return the absolute bounds
     */
    public MultiRect toRelativeRectInImage(MultiRect rect) {
        return toRelativeRect(rect, imageRect);
    }

    /**
     * Fills the given rect with the crop rect mapped into the given image rect and fits it to the aspect.
     *
     * @param rect the rect to fill
     * @param imageRect the area in wich the rect will gets mapped
     *
     * @return the absolute bounds
     */
    public MultiRect toRelativeRect(MultiRect rect, Rect imageRect) {
        getCropRect().fillMultiRect(rect, imageRect);
        // The raw mapped rect is then forced to the fixed aspect and kept inside the rotated
        // image.
        fitRectToAspect(rect, imageRect);

        return rect;
    }

    public void setCropRectFromImage(MultiRect absoluteBounds) {
        RelativeRectFast cropRelativeRect = getCropRect();
        cropRelativeRect.setFromRectBounds(imageRect, absoluteBounds);
        setCropRect(cropRelativeRect);
    }

    public void setCropRectFromRect(MultiRect absoluteBounds, Rect imageBounds) {
        RelativeRectFast cropRelativeRect = getCropRect();
        cropRelativeRect.setFromRectBounds(imageBounds, absoluteBounds);
        setCropRect(cropRelativeRect);
    }

    @AnyThread
    private void fitRectToAspect(final MultiRect absoluteBound, Rect imageBound) {
        double width = absoluteBound.width();
        double height = absoluteBound.height();
        double viewFrameWHRatio = width / height;
        double cropToFitRatio = viewFrameWHRatio;

        boolean updateScale = false;
        // Step 1 trims one side to reach a fixed aspect: 400x300 (1.333) with aspect 1.0 gives
        // 300x300.
        if (!getAspectConfig().isFreeCrop()) {
            cropToFitRatio = getAspectConfig().getAspect().doubleValue();
            // Make shure width to hight is the same as the aspect ratio
            if (viewFrameWHRatio != cropToFitRatio) {
                if (cropToFitRatio >= viewFrameWHRatio) {
                    height = width / cropToFitRatio;
                    updateScale = true;
                } else if (cropToFitRatio < viewFrameWHRatio) {
                    width = height * cropToFitRatio;
                    updateScale = true;
                }
            }
        }


        // Pooled copy, recycled at the end; used to measure the rect at the current rotation
        // within imageBound.
        MultiRect temp = MultiRect.obtainCopy(absoluteBound);
        transformation
                .setRotate(getRotation(), absoluteBound.centerX(),
                        absoluteBound.centerY());
        transformation.applyToRectInBounds(temp, imageBound, true);

        double tfWidth = temp.width();
        double tfHeight = temp.height();
        double tfRatio = tfWidth / tfHeight;

        // Make shure cropRect is inner of the outer view bounds by scale
        if (cropToFitRatio >= tfRatio && width > tfWidth) {
            width = tfWidth;
            // Scale to width to fit in
            height = width / cropToFitRatio;
            updateScale = true;
        } else if (cropToFitRatio <= tfRatio && height > tfHeight) {
            // Scale with height to fit in
            height = tfHeight;
            width = tfHeight * cropToFitRatio;
            updateScale = true;
        }

        // Resizing keeps the original center.
        if (updateScale) {
            double halfW = width / 2;
            double halfH = height / 2;
            absoluteBound.set((float) (absoluteBound.centerX() - halfW),
                    (float) (absoluteBound.centerY() - halfH),
                    (float) (absoluteBound.centerX() + halfW),
                    (float) (absoluteBound.centerY() + halfH));

        }

        // Step 3 rotates the result, limits it to the image and moves the unrotated rect to the
        // limited center; only the position changes here.
        temp.setFrom(absoluteBound);
        transformation
                .setRotate(getRotation(), temp.centerX(), temp.centerY());
        transformation
                .mapRect(temp);
        temp.limitTo(imageBound);
        absoluteBound.setCenter(temp.centerX(), temp.centerY());
        temp.recycle();
    }

    /**
     * Returns the current aspect ratio, or the ratio of the loaded image if none is set.
     *
     * @return the aspect ratio
     */
    public double getAspectRatio() {
        // -1 means no ratio is set, so the loaded image's ratio is returned instead.
        return aspectRatio != -1 ? aspectRatio : getStateModel(EditorLoadSettings.class).getImageRatio();
    }

    /**
     * Returns the current used ui layer, creates it if it does not exist
     *
     * @return the current used ui layer
     */
    @NonNull
    public TransformUILayer getOrCreateLayer(@NonNull Context context) {
        TransformUILayer uiLayer = getUiLayer();
        // The UI layer is held weakly; if it was collected, a new one is created and referenced
        // again.
        if (uiLayer == null) {
            uiLayer = new TransformUILayer(context);
            layerRef = new WeakReference<>(uiLayer);
        }
        return uiLayer;
    }

    @Nullable
    public TransformUILayer getUiLayer() {
        return layerRef.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSelected() {
        // Selection is derived from the edit mode, which is why setSelected ignores its argument.
        return EditMode.TRANSFORM.equals(getStateModel(EditorShowState.class).getEditMode());
    }

    @Override
    public void setSelected(boolean selected) {
        //Empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Class<? extends AbstractEditorTool> getToolClass() {
        return null;
    }

    @Override
    public boolean needsStaticReference() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Called by android to parse the object
     *
     * @param dest  the parcel where the object context should get stored
     * @param flags optional flags android can use
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Write order must mirror the parcel constructor; both sides check the same feature.
        if (PESDK.hasFeature(Feature.TRANSFORM)) {
            dest.writeParcelable(aspectConfig, flags);
            dest.writeDouble(aspectRatio);
            dest.writeByte((byte) (horizontalFlip ? 1 : 0));
            dest.writeByte((byte) (aspectLocked ? 1 : 0));
            dest.writeInt(rotationDegrees);
            dest.writeFloat(rotationOffset);
            dest.writeParcelable(cropRect, flags);
            // A null forceCrop is written as -1, which the parcel constructor maps back to null.
            dest.writeInt(forceCrop == null ? -1 : forceCrop.ordinal());
        }
    }
}
