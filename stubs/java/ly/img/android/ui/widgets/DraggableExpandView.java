package ly.img.android.ui.widgets;


/*
 * Stand-in for the photo-editor SDK class DraggableExpandView (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class DraggableExpandView extends android.widget.FrameLayout {
}
