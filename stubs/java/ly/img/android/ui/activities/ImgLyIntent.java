package ly.img.android.ui.activities;


/*
 * Stand-in for the photo-editor SDK class ImgLyIntent (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class ImgLyIntent {
    /** Something that can start an activity for a result and hand the result back. */
    public interface ResultDelegator {
        android.app.Activity getActivity();
    }
}
