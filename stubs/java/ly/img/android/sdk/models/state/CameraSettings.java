package ly.img.android.sdk.models.state;


/*
 * Stand-in for the photo-editor SDK class CameraSettings (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class CameraSettings extends ly.img.android.sdk.models.state.manager.Settings<CameraSettings.Event> {
    public enum Event {
        STATE_REVERTED
    }
}
