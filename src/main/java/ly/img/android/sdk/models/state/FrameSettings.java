package ly.img.android.sdk.models.state;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.sdk.layer.FrameGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.sdk.android.annotations.StateEvents;

@SuppressWarnings("unused")
public class FrameSettings extends Settings<FrameSettings.Event> implements LayerListSettings.LayerSettings {
    @StateEvents
    public enum Event {
        /**
         * When the state was reverted to the initial state
         */
        STATE_REVERTED,
        /**
         * When the config of the frame is changed, this is done also in {@link #updateFrameConfig(TransformSettings, PESDKConfig)}.
         */
        FRAME_CONFIG,
        FRAME_SCALE,
        PREVIEW_DIRTY,
    }

    @RevertibleField
    private FrameConfigInterface frameConfig = null;
    @RevertibleField
    private int frameConfigId = -1;
    @RevertibleField
    private float frameScale = 0.2f;
    /**
     * Weak, so the layer can be collected when nothing else holds it; getOrCreateLayer rebuilds it
     * then.
     */
    private WeakReference<FrameGlLayer> frameLayerRef = new WeakReference<>(null);


    //// LAYER ///////

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        return getOrCreateLayer(context);
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return getFrameLayer();
    }

    ///// BASE INIT ////////

    public FrameSettings() {
        super(FrameSettings.Event.class);
    }

    protected FrameSettings(Parcel in) {
        super(in);
        if (PESDK.hasFeature(Feature.FRAME)) {
            frameConfig = in.readParcelable(FrameConfigInterface.class.getClassLoader());
            // Read order matches writeToParcel: config, then id. frameScale is not part of the
            // parcel, so it comes back as 0.2.
            frameConfigId = in.readInt();
        }
    }


    /**
     * Means we should redraw the whole picture because a possible UI setting has changed.
     */
    public void invalidatePreview() {
        dispatchEvent(FrameSettings.Event.PREVIEW_DIRTY);
    }

    @Override
    protected void attach(StateHandler stateHandler) {
        super.attach(stateHandler);

        PESDKConfig config = getConfigModel(PESDKConfig.class);

        if (frameConfig == null) {
            // Defaults to the first configured frame, so the list must not be empty. frameConfigId
            // stays -1 in this case.
            frameConfig = config.getFrameConfigs().get(0);
        }
        saveInitState();

    }

    /////// FRAME ///////////////

    public FrameConfigInterface getFrameConfig() {
        return frameConfig;
    }

    public float getFrameScale() {
        // A fixed scale in the config overrides the stored frameScale.
        if (frameConfig != null && frameConfig.hasFixedScale()) {
            return frameConfig.getFixedScale();
        }

        return frameScale;
    }

    public void setFrameScale(float frameScale) {
        this.frameScale = frameScale;
        dispatchEvent(FrameSettings.Event.FRAME_SCALE);
    }

    /**
     * Picks a frame config of the same id that fits the aspect of the TransformSettings,
     * if the current frame config does not fit it.
     *
     * @param evt           the TransformSettings to get the aspect
     * @param configuration to find the correct aspect
     */
    @AnyThread
    protected void updateFrameConfig(TransformSettings evt, PESDKConfig configuration) {
        AspectConfigInterface aspectConfig = evt.getAspectConfig();
        MultiRect uiRect = MultiRect.obtain();
        // Aspect of the current crop inside the image, used below to find the nearest frame aspect
        // in free crop.
        double ratio = evt.toRelativeRectInImage(uiRect).getAspect();
        uiRect.recycle();
        // Only replaces the config if there is none yet or it neither ignores aspect nor matches
        // the current one.
        if (frameConfig == null || (!frameConfig.ignoresAspect() && !frameConfig.hasSameAspect(evt.getAspectConfig()))) {
            // Fallback if no config with the remembered id fits.
            FrameConfigInterface newFrameConfig = configuration.getFrameConfigs().get(0);

            for (FrameConfigInterface config : configuration.getFrameConfigs()) {
                // Prefer a config of the same id that fits the aspect
                if (config.getFrameId() == frameConfigId && config.hasSameAspect(aspectConfig)) {
                    newFrameConfig = config;
                    break;
                }
            }

            // In free crop this overrides the choice above with the same-id config whose aspect is
            // closest to the crop. A config only counts if its difference is below
            // FrameConfig.tolerance.
            if (aspectConfig.isFreeCrop()) {
                double shortestDif = FrameConfig.tolerance;
                for (FrameConfigInterface config : configuration.getFrameConfigs()) {
                    if (config.ignoresAspect()) {
                        continue;
                    }
                    double aspectDiff = Math.abs(ratio - config.getAspect().doubleValue());
                    if (
                            config.getFrameId() == frameConfigId &&
                                    aspectDiff < shortestDif) {
                        newFrameConfig = config;
                        shortestDif = aspectDiff;
                    }
                }
            }

            // Reached with null only when the first entry is null and nothing above matched.
            if (newFrameConfig == null) {
                for (FrameConfigInterface config : configuration.getFrameConfigs()) {
                    if (config.getFrameId() == frameConfigId && config.isFreeAspect()) {
                        newFrameConfig = config;
                        break;
                    }
                }
            }

            this.frameConfig = newFrameConfig;
            // FRAME_CONFIG fires only when the config was replaced; frameConfigId keeps the user's
            // choice for later matches.
            dispatchEvent(FrameSettings.Event.FRAME_CONFIG);
        }
    }

    /**
     * Set the {@link FrameConfigInterface} and remember its id for {@link #updateFrameConfig(TransformSettings, PESDKConfig)}
     */
    public FrameSettings setFrameConfig(FrameConfigInterface frameConfig) {
        this.frameConfig = frameConfig;
        // frameConfig must not be null. Its id is remembered so updateFrameConfig can later pick a
        // variant of the same frame.
        this.frameConfigId = frameConfig.getFrameId();
        dispatchEvent(FrameSettings.Event.FRAME_CONFIG);
        return this;
    }

    @Override
    public int hashCode() {
        // The hash follows the remembered frame id only, so it changes whenever setFrameConfig is
        // called.
        return frameConfigId;
    }

    ///// PARCELABLE ///////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (PESDK.hasFeature(Feature.FRAME)) {
            dest.writeParcelable(frameConfig, flags);
            dest.writeInt(frameConfigId);
        }
    }

    @Override
    public boolean hasNonDefaults() {
        return frameConfig != null && !frameConfig.isEmpty();
    }

    /////////// LAYER ////////

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public void setSelected(boolean selected) {

    }

    @NonNull
    public FrameGlLayer getOrCreateLayer(@NonNull Context context) {
        FrameGlLayer frameLayer = getFrameLayer();

        if (frameLayer == null) {
            frameLayer = new FrameGlLayer(context);
            // The only strong reference is the returned one; callers must hold it while using the
            // layer.
            this.frameLayerRef = new WeakReference<>(frameLayer);
        }

        return frameLayer;
    }

    /**
     * DO NOT save the instance for later use. Always Get it before you use it.
     */
    @Nullable
    public FrameGlLayer getFrameLayer() {
        // Returns null once the layer has been collected or before it was created.
        return this.frameLayerRef.get();
    }

    @Nullable
    @Override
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

    public static final Parcelable.Creator<FrameSettings> CREATOR = new Parcelable.Creator<FrameSettings>() {
        @Override
        public FrameSettings createFromParcel(Parcel in) {
            return new FrameSettings(in);
        }

        @Override
        public FrameSettings[] newArray(int size) {
            return new FrameSettings[size];
        }
    };
}
