package ly.img.android.sdk.models.state;


/*
 * Stand-in for the photo-editor SDK class PESDKConfig (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class PESDKConfig extends ly.img.android.sdk.models.state.manager.Settings<PESDKConfig.Event> {
    public enum Event {
        STATE_REVERTED
    }
}
