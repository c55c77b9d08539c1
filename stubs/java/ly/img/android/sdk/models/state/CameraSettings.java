package ly.img.android.sdk.models.state;

import android.os.Parcel;

import ly.img.android.sdk.models.state.manager.Settings;

/*
 * Stand-in for the photo-editor SDK's CameraSettings (the SDK core is not served).
 * The camera's settings model; the present sources only look it up.
 */
public class CameraSettings extends Settings<CameraSettings.Event> {
    public enum Event {
        STATE_REVERTED
    }

    public CameraSettings() {
        super(Event.class);
    }

    protected CameraSettings(Parcel in) {
        super(in);
    }

    public static final Creator<CameraSettings> CREATOR = new Creator<CameraSettings>() {
        @Override
        public CameraSettings createFromParcel(Parcel in) {
            return new CameraSettings(in);
        }

        @Override
        public CameraSettings[] newArray(int size) {
            return new CameraSettings[size];
        }
    };
}
