package ly.img.android.sdk.views;


/*
 * Stand-in for the photo-editor SDK class ProgressView (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class ProgressView extends android.widget.FrameLayout {
}
