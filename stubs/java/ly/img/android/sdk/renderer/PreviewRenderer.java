package ly.img.android.sdk.renderer;


/*
 * Stand-in for the photo-editor SDK class PreviewRenderer (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class PreviewRenderer {
    public interface RendererCallback {
    }
}
