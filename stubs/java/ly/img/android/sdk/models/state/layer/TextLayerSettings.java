package ly.img.android.sdk.models.state.layer;


/*
 * Stand-in for the photo-editor SDK class TextLayerSettings (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class TextLayerSettings extends StickerLayerSettings {
    public enum Event {
        STATE_REVERTED, EDIT_MODE, POSITION, PLACEMENT_INVALID
    }

    public class ScaleContext {
    }
}
