package ly.img.android.sdk.models.state;


/*
 * Stand-in for the photo-editor SDK class EditorLoadSettings (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class EditorLoadSettings extends ly.img.android.sdk.models.state.manager.Settings<EditorLoadSettings.Event> {
    public enum Event {
        STATE_REVERTED
    }
}
