package ly.img.android.sdk.models.state;

import ly.img.android.sdk.models.state.manager.StateObservable;

/*
 * Stand-in for the photo-editor SDK's CameraState (the SDK core is not served).
 * The camera preview's state (only its "preview ready" event is used).
 */
public class CameraState extends StateObservable<CameraState.Event> {
    public enum Event {
        PREVIEW_READY
    }

    public CameraState() {
        super(Event.class);
    }

    public void dispatchPreviewReady() {
        dispatchEvent(Event.PREVIEW_READY);
    }
}
