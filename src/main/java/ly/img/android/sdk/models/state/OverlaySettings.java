package ly.img.android.sdk.models.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.sdk.layer.OverlayGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.config.OverlayConfig;
import ly.img.android.sdk.models.config.interfaces.OverlayConfigInterface;
import ly.img.android.sdk.models.constant.BlendMode;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.tools.OverlayEditorTool;
import ly.img.sdk.android.annotations.StateEvents;

/**
 * OverlaySettings stores all overlay settings
 *
 */
public class OverlaySettings extends Settings<OverlaySettings.Event> implements LayerListSettings.LayerSettings {
    public static final Parcelable.Creator<OverlaySettings> CREATOR = new Parcelable.Creator<OverlaySettings>() {
        @Override
        public OverlaySettings createFromParcel(Parcel in) {
            return new OverlaySettings(in);
        }

        @Override
        public OverlaySettings[] newArray(int size) {
            return new OverlaySettings[size];
        }
    };

    private static final double UNIT_VALUE = 1.0;
    private static final double DOUBLE_VALUE = 2.0;

    /**
     * All possible overlay state events
     *
     */
    @StateEvents
    public enum Event {

        /**
         * Overlay state reverted
         */
        STATE_REVERTED,

        /**
         * Overlay backdrop changed
         */
        BACKDROP,

        /**
         * Overlay blendMode changed
         */
        BLEND_MODE,

        /**
         * Overlay intensity changed
         */
        INTENSITY,


        /**
         * Overlay preview (gl surface) marked as "dirty", at its state has been changed
         */
        PREVIEW_DIRTY,

        /**
         * Position and size changed
         */
        POSITION,

        /**
         * Placement became invalid
         */
        PLACEMENT_INVALID,
    }

    private float rotation = 0;
    private double positionX = 0.5;
    private double positionY = 0.5;
    private double scale = UNIT_VALUE;
    private boolean placementInvalid = false;

    @RevertibleField
    private OverlayConfigInterface backdrop = OverlayConfig.NONE;

    @RevertibleField
    private BlendMode blendMode = BlendMode.NORMAL;

    @RevertibleField
    private float intensity = 0.5f;

    /**
     * Held weakly so these settings do not keep the GL layer alive; starts empty until
     * getOrCreateLayer runs.
     */
    private WeakReference<ProcessableLayerI> layerRef = new WeakReference<>(null);

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        return getOrCreateLayer(context);
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return getOverlayLayer();
    }

    public OverlaySettings() {
        super(Event.class);
    }

    /**
     * Called by android to deploy the object
     *
     * @param in The parcel from where the object should de deployed
     */
    protected OverlaySettings(Parcel in) {
        // Read order must match writeToParcel exactly, and both sides check the same OVERLAY
        // feature; if the feature is off, nothing is read and the field defaults stay.
        super(in);
        if (PESDK.hasFeature(Feature.OVERLAY)) {
            int tmpBlendMode = in.readInt();
            // -1 stands for a null blend mode; other values are ordinals of BlendMode, so
            // reordering its constants changes what stored parcels decode to.
            blendMode = tmpBlendMode != -1 ? BlendMode.values()[tmpBlendMode] : null;
            backdrop = in.readParcelable(OverlayConfigInterface.class.getClassLoader());
            scale = in.readDouble();
            positionX = in.readDouble();
            positionY = in.readDouble();
            rotation = in.readFloat();
            intensity = in.readFloat();
        }
    }

    @Override
    protected void attach(StateHandler stateHandler) {
        super.attach(stateHandler);
    }

    /**
     * Returns the currently used blend mode
     *
     * @return currently used blend mode
     */
    public BlendMode getBlendMode() {
        return blendMode;
    }

    /**
     * Posts new blend mode and triggers BLEND_MODE event
     *
     * @param blendMode New blend mode
     */
    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
        dispatchEvent(Event.BLEND_MODE);
    }

    /**
     * Notifies PREVIEW_DIRTY
     */
    public void invalidatePreview() {
        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    /**
     * Returns the currently used overlay backdrop data
     *
     * @return currently used overlay backdrop data
     */
    public OverlayConfigInterface getBackdrop() {
        return backdrop;
    }

    /**
     * Posts new background and triggers BACKDROP
     *
     * @param overlay New background
     */
    public void setBackdrop(@NonNull OverlayConfigInterface overlay) {
        this.backdrop = overlay;
        dispatchEvent(Event.BACKDROP);
    }

    /**
     * Return intensity value current set
     *
     * @return intensity value in range from 0.0f to 1.0f
     */
    public float getIntensity() {
        return intensity;
    }

    /**
     * Set intensity to a value between 0 and 1, all other values will be clamped into this range
     *
     * @param intensity Value to be set, range from 0.0f to 1.0f
     */
    public void setIntensity(@FloatRange(from = 0.0f, to = 1.0f) float intensity) {
        // Clamps into 0..1, e.g. 1.4 becomes 1 and -0.2 becomes 0; NaN fails the "> 0" test and
        // also becomes 0.
        if (intensity > 0) {
            this.intensity = intensity < 1f ? intensity : 1f;
        } else {
            this.intensity = 0f;
        }
        // Dispatched even when the clamped value equals the previous one.
        dispatchEvent(Event.INTENSITY);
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
        if (PESDK.hasFeature(Feature.OVERLAY)) {
            // Writes -1 for a null blend mode, the marker the parcel constructor maps back to
            // null.
            dest.writeInt(blendMode == null ? -1 : blendMode.ordinal());
            dest.writeParcelable(backdrop, flags);
            dest.writeDouble(scale);
            dest.writeDouble(positionX);
            dest.writeDouble(positionY);
            dest.writeFloat(rotation);
            dest.writeFloat(intensity);
        }
    }

    @Override
    public boolean isBusy() {
        // Busy only when a real backdrop (not null, not NONE) is set and its intensity is above
        // zero.
        return backdrop != null && backdrop != OverlayConfig.NONE && intensity != 0f;
    }

    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return OverlayEditorTool.class;
    }

    @Override
    public void setSelected(boolean selected) {
        //Empty
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean needsStaticReference() {
        return true;
    }

    @NonNull
    public ProcessableLayerI getOrCreateLayer(@NonNull Context context) {
        ProcessableLayerI layer = getOverlayLayer();
        // A collected or never-created layer is replaced by a new OverlayGlLayer, which is then
        // also held only weakly.
        if (layer == null) {
            layer = new OverlayGlLayer(context, this);
            layerRef = new WeakReference<>(layer);
        }
        return layer;
    }

    @Nullable
    public ProcessableLayerI getOverlayLayer() {
        return layerRef.get();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
