package ly.img.android.sdk.models.state;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.FocusEditorTool;
import ly.img.sdk.android.annotations.StateEvents;

@SuppressWarnings("unused")
public class FocusSettings extends Settings<FocusSettings.Event> {
    /**
     * Lower bound for the effective base radius returned by getMinRadius().
     */
    private static final double MIN_RADIUS = 0.01;


    @RevertibleField
    private float rotation = 0;
    @RevertibleField
    private double centerX = 0.5;
    @RevertibleField
    private double centerY = 0.5;
    @RevertibleField
    private double baseRadius = 0.25;
    @RevertibleField
    private double gradientRadius = 0.5;
    @RevertibleField
    private float intensity = 0.5f;
    @RevertibleField
    @NonNull
    private FocusEditorTool.MODE mode = FocusEditorTool.MODE.NO_FOCUS;

    public FocusSettings() {
        super(FocusSettings.Event.class);
    }

    public void invalidatePreview() {
        dispatchEvent(FocusSettings.Event.PREVIEW_DIRTY);
    }

    ///// EVENTS /////////////

    @StateEvents
    public enum Event {
        /**
         * When the state was reverted to the initial state
         */
        STATE_REVERTED,
        /**
         * When the focus mode changed
         *
         * @see #setMode(FocusEditorTool.MODE)
         */
        MODE,
        /**
         * When the center or the rotation of the tilt shift changed
         *
         * @see #setPosition(double, double, float, double, double)
         */
        POSITION,
        /**
         * When the radius of the gradient is changed
         *
         * @see #setGradientRadius(double)
         */
        GRADIENT_RADIUS,
        /**
         * When the intensity is changed
         *
         * @see #setIntensity(float)
         */
        INTENSITY,
        PREVIEW_DIRTY,
    }


    //// GETTER AND SETTER ////////////

    /**
     * Get the intensity, a float between 0 and 1 that describes the blur intensity
     *
     * @return the used intensity.
     * @see #setIntensity(float)
     */
    public float getIntensity() {
        return intensity;
    }

    /**
     * The center of the blurred area, x coordinate. a value between 0 and 1. O is left, 1 right and 0.5 is center.
     *
     * @return The x center position in relation to the image width
     * @see #getCenterY()
     * @see #setPosition(double, double, float, double, double)
     */
    public double getCenterX() {
        return centerX;
    }

    /**
     * The center of the blurred area, y coordinate. a value between 0 and 1. O is top, 1 bottom and 0.5 is center.
     *
     * @return The y center position in relation to the image height
     * @see #getCenterX()
     * @see #setPosition(double, double, float, double, double)
     */
    public double getCenterY() {
        return centerY;
    }

    /**
     * The rotation of the blurred area.
     *
     * @return The rotation of the area
     * @see #setPosition(double, double, float, double, double)
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * The min radius of the blurred area, in relation to the smaller image side.
     *
     * @return The min radius in relation to the smaller image side
     * @see #getMaxRadius()
     * @see #setPosition(double, double, float, double, double)
     */
    public double getMinRadius() {
        // Clamps the base radius to [0.01, 1.5].
        return Math.min(Math.max(baseRadius, MIN_RADIUS), 1.5);
    }

    /**
     * The gradient radius of the blurred area, in relation to the smaller image side.
     * It is never smaller than the min radius.
     *
     * @return The gradient radius in relation to the smaller image side
     * @see #getMinRadius()
     * @see #setGradientRadius(double)
     */
    public double getGradientRadius() {
        // Keeps the gradient radius between the min radius and 2.5.
        return Math.min(Math.max(gradientRadius, getMinRadius()), 2.5);

    }

    /**
     * The real max radius of the blurred area, in relation to the smaller image side.
     *
     * @return The max effective radius in relation to the smaller image side
     * @see #setIntensity(float)
     */
    public double getMaxRadius() {
        // The max radius is at least the min radius plus intensity / 20. Example: min 0.25,
        // intensity 0.5, gradient 0.25 gives 0.275; a gradient of 0.5 gives 0.5.
        return Math.min(Math.max(gradientRadius, getMinRadius() + intensity / 20f), 2.5);
    }


    /**
     * Set the position of the blurred area.
     *
     * @param centerX            in relation to the width (0 left, 1 right)
     * @param centerY            in relation to the height (0 top, 1 bottom)
     * @param rad                rotation of the area
     * @param radialRadBase      the base radius of the area
     * @param radialRadBaseOuter the outer radius of the area, the gradient radius keeps its ratio to the base radius
     * @return This instance for chaining
     * @see #getCenterX()
     * @see #getCenterY()
     * @see #getRotation()
     * @see #getMinRadius()
     * @see #getMaxRadius()
     */
    public FocusSettings setPosition(
            double centerX, double centerY, float rad, double radialRadBase, double radialRadBaseOuter) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.rotation = rad;
        this.baseRadius = radialRadBase;
        // Keeps the outer-to-base ratio, applied to the clamped min radius. Example: base 0.005,
        // outer 0.01 gives 0.01 * 2 = 0.02.
        this.gradientRadius = getMinRadius() * (radialRadBaseOuter / radialRadBase);
        dispatchEvent(FocusSettings.Event.POSITION);
        return this;
    }

    /**
     * Set the gradient radius of the blurred area.
     *
     * @param gradientRadius the new gradient radius
     * @see #setPosition(double, double, float, double, double)
     */
    public void setGradientRadius(double gradientRadius) {
        this.gradientRadius = gradientRadius;
        dispatchEvent(FocusSettings.Event.GRADIENT_RADIUS);
    }

    /**
     * Used to create a scale context that adapted the settings into screen space
     *
     * @param rect screen rect of the scale
     * @return a context that apply the settings into screen space
     */
    public ScaleContext createScaleContext(Rect rect) {
        return new ScaleContext(rect);
    }


    /**
     * Set the intensity of the blur
     *
     * @param intensity a float intensity between 0 and 1
     * @return this instance for chaining
     */
    public FocusSettings setIntensity(float intensity) {
        this.intensity = intensity;
        dispatchEvent(FocusSettings.Event.INTENSITY);
        return this;
    }

    /**
     * return the current mode of the focus tool
     *
     * @return current MODE, use MODE.NO_FOCUS as default
     */
    @NonNull
    public FocusEditorTool.MODE getMode() {
        return mode;
    }

    /**
     * Set the mode of the focus tool.
     *
     * @param mode to set
     * @return this instance for chaining
     */
    public FocusSettings setMode(FocusEditorTool.MODE mode) {
        this.mode = mode;
        dispatchEvent(FocusSettings.Event.MODE);
        return this;
    }


    ///// PARCELABLE /////////////

    protected FocusSettings(Parcel in) {
        super(in);
        // Reading depends on the same feature check as writeToParcel. The layout matches only when
        // the feature state is the same on both sides.
        if (PESDK.hasFeature(Feature.FOCUS)) {
            rotation = in.readFloat();
            centerX = in.readDouble();
            centerY = in.readDouble();
            baseRadius = in.readDouble();
            gradientRadius = in.readDouble();
            intensity = in.readFloat();
            int tmpMode = in.readInt();
            // -1 is the value written for a null mode and is read back as null.
            this.mode = tmpMode == -1 ? null : FocusEditorTool.MODE.values()[tmpMode];
        } else {
            // Without the feature nothing is read: the fields keep their defaults and the mode is
            // NO_FOCUS.
            this.mode = FocusEditorTool.MODE.NO_FOCUS;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (PESDK.hasFeature(Feature.FOCUS)) {
            dest.writeFloat(rotation);
            dest.writeDouble(centerX);
            dest.writeDouble(centerY);
            dest.writeDouble(baseRadius);
            dest.writeDouble(gradientRadius);
            dest.writeFloat(intensity);
            dest.writeInt(mode == null ? -1 : mode.ordinal());
        }
    }

    @Override
    public boolean hasNonDefaults() {
        // Only the mode counts; a moved area in NO_FOCUS mode still reports defaults.
        return mode != FocusEditorTool.MODE.NO_FOCUS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FocusSettings> CREATOR = new Parcelable.Creator<FocusSettings>() {
        @Override
        public FocusSettings createFromParcel(Parcel in) {
            return new FocusSettings(in);
        }

        @Override
        public FocusSettings[] newArray(int size) {
            return new FocusSettings[size];
        }
    };

    /**
     * A Utility class to transform a settings into the given ScaleContext
     * Like a screen rect of the image source.
     */
    public class ScaleContext {

        /**
         * Holds the given rect, not a copy. All getters read the live values of the enclosing
         * settings.
         */
        private final Rect bounds;

        public ScaleContext(Rect bounds) {
            this.bounds = bounds;
        }

        public float getCenterX() {
            // Maps the relative center into the bounds. Example: 0.5 in bounds left 100, width 800
            // gives 500.
            return (float) centerX * bounds.width() + bounds.left;
        }

        public float getCenterY() {
            return (float) centerY * bounds.height() + bounds.top;
        }

        public float getMinRadius() {
            // Radii scale with the shorter side. Example: 800x600 bounds and a min radius of 0.25
            // give 150.
            return (float) FocusSettings.this.getMinRadius() * Math.min(bounds.width(), bounds.height());
        }

        public float getMaxRadius() {
            return (float) FocusSettings.this.getMaxRadius() * Math.min(bounds.width(), bounds.height());
        }

        public float getGradientRadius() {
            return (float) FocusSettings.this.getGradientRadius() * Math.min(bounds.width(), bounds.height());
        }

        public void moveTo(float centerX, float centerY, float rad, float radialRadBaseOuter) {
            // This is the inverse of getCenterX() and getCenterY(): screen points become relative
            // positions.
            double x = (centerX - bounds.left) / (double) bounds.width();
            double y = (centerY - bounds.top) / (double) bounds.height();
            // Keeps the current gradient-to-min ratio so moving the area does not change its
            // falloff shape.
            double curVal = getGradientRadius() / getMinRadius();
            // Converts the screen radius back to a fraction of the shorter side, matching the
            // getters above.
            double r = radialRadBaseOuter / Math.min(bounds.width(), bounds.height());
            setPosition(x, y, rad, r, r * curVal);
        }

        public void setRadius(float newOuterRadius) {
            double r = newOuterRadius / Math.min(bounds.width(), bounds.height());
            FocusSettings.this.setGradientRadius(r);
        }


        public float getRotation() {
            return FocusSettings.this.getRotation();
        }

    }
}
