package ly.img.android.sdk.models.state;

import android.graphics.ColorMatrix;
import android.os.Parcel;

import ly.img.android.sdk.models.state.manager.Settings;

/*
 * Stand-in for the photo-editor SDK's ColorAdjustmentSettings (the SDK core is not served).
 * Brightness, contrast and saturation, as the colour matrix the adjust program uses.
 */
public class ColorAdjustmentSettings extends Settings<ColorAdjustmentSettings.Event> {
    public enum Event {
        STATE_REVERTED, PREVIEW_DIRTY
    }

    @RevertibleField
    private float brightness = 0f;
    @RevertibleField
    private float contrast = 0f;
    @RevertibleField
    private float saturation = 0f;

    public ColorAdjustmentSettings() {
        super(Event.class);
    }

    protected ColorAdjustmentSettings(Parcel in) {
        super(in);
        brightness = in.readFloat();
        contrast = in.readFloat();
        saturation = in.readFloat();
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        dispatchEvent(Event.PREVIEW_DIRTY);
    }

    /** Values -1..1 (0 = unchanged) as one colour matrix: saturation, then contrast, then brightness. */
    public ColorMatrix createMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1f + saturation);
        float c = 1f + contrast;
        float t = (1f - c) * 128f + brightness * 255f;
        matrix.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
        return matrix;
    }

    @Override
    public boolean hasNonDefaults() {
        return brightness != 0f || contrast != 0f || saturation != 0f;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(brightness);
        dest.writeFloat(contrast);
        dest.writeFloat(saturation);
    }

    public static final Creator<ColorAdjustmentSettings> CREATOR = new Creator<ColorAdjustmentSettings>() {
        @Override
        public ColorAdjustmentSettings createFromParcel(Parcel in) {
            return new ColorAdjustmentSettings(in);
        }

        @Override
        public ColorAdjustmentSettings[] newArray(int size) {
            return new ColorAdjustmentSettings[size];
        }
    };
}
