package ly.img.android.sdk.models.state.layer;


/*
 * Stand-in for the photo-editor SDK class StickerLayerSettings (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public abstract class StickerLayerSettings extends ly.img.android.sdk.models.state.manager.Settings<StickerLayerSettings.Event> {
    public enum Event {
        STATE_REVERTED
    }
}
