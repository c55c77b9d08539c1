package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;

import ly.img.android.sdk.filter.NoneImageFilter;
import ly.img.android.sdk.models.config.interfaces.ImageFilterInterface;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.sdk.android.annotations.StateEvents;

/**
 * Model class to contain all image editing filter and determine if they are applied. See {@link ImageFilterInterface}
 */
@SuppressWarnings("unused")
public class FilterSettings extends Settings<FilterSettings.Event> {
    @StateEvents
    public enum Event {
        /**
         * When the state was reverted to the initial state
         */
        STATE_REVERTED,
        /**
         * When the image filter was changed
         */
        FILTER,
        /**
         * When the intensity of the filter was changed
         */
        INTENSITY,
        /**
         * When the edits are updated and wait to be shown in the preview
         */
        PREVIEW_DIRTY,
    }


    @RevertibleField
    private ImageFilterInterface imageFilter = null;
    @RevertibleField
    private float intensity = 1;


    ////// Base init ///////////////

    public FilterSettings() {
        super(FilterSettings.Event.class);
    }

    protected FilterSettings(Parcel in) {
        super(in);
        // The read order must match writeToParcel: the superclass data first, then the filter,
        // then the intensity.
        imageFilter = in.readParcelable(ImageFilterInterface.class.getClassLoader());
        intensity = in.readFloat();
    }

    @Override
    protected void attach(StateHandler stateHandler) {
        super.attach(stateHandler);
        // The default is set before saveInitState(), so reverting returns to the none filter
        // rather than null.
        if (imageFilter == null) {
            imageFilter = new NoneImageFilter();
        }
        saveInitState();
    }

    /**
     * Means we should redraw the whole picture because a possible UI setting has changed.
     */
    public void invalidatePreview() {
        dispatchEvent(FilterSettings.Event.PREVIEW_DIRTY);
    }


    ///// IMAGE FILTER /////////////

    /**
     * Returns the current image filter
     *
     * @return the current image filter
     */
    public ImageFilterInterface getImageFilter() {
        return imageFilter;
    }

    /**
     * Set the image filter to apply
     *
     * @param imageFilter to apply
     */
    public void setImageFilter(@NonNull ImageFilterInterface imageFilter) {
        this.imageFilter = imageFilter;
        dispatchEvent(FilterSettings.Event.FILTER);
    }


    ////// INTENSITY ///////////////

    /**
     * Get the filter intensity, a number between 0 and 1
     *
     * @return the filter intensity
     */
    public float getIntensity() {
        return intensity;
    }

    /**
     * Set the filter intensity, a number between 0 and 1
     * 0 means no filter effect and, 1 means full filter effect
     *
     * @param intensity value between 0 and 1
     */
    public void setIntensity(@FloatRange(from = 0, to = 1) float intensity) {
        // Clamps to [0, 1]. Example: 1.5 becomes 1 and -0.2 becomes 0. NaN fails the > 0 test and
        // becomes 0.
        if (intensity > 0) {
            if (intensity >= 1) {
                intensity = 1;
            }
        } else {
            intensity = 0;
        }

        this.intensity = intensity;
        dispatchEvent(FilterSettings.Event.INTENSITY);
    }


    ///// PARCELABLE ///////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(imageFilter, flags);
        dest.writeFloat(intensity);
    }

    @Override
    public boolean hasNonDefaults() {
        // Only the filter counts; a changed intensity with the none filter still reports defaults.
        return imageFilter != null && !(imageFilter instanceof NoneImageFilter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FilterSettings> CREATOR = new Parcelable.Creator<FilterSettings>() {
        @Override
        public FilterSettings createFromParcel(Parcel in) {
            return new FilterSettings(in);
        }

        @Override
        public FilterSettings[] newArray(int size) {
            return new FilterSettings[size];
        }
    };
}
