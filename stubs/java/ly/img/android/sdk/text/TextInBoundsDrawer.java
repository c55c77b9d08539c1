package ly.img.android.sdk.text;


/*
 * Stand-in for the photo-editor SDK class TextInBoundsDrawer (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class TextInBoundsDrawer {
    /** A copy of the drawer state that a worker thread may use. */
    public static class WorkerSafe {
    }
}
