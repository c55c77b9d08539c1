package ly.img.android.ui.widgets;


/*
 * Stand-in for the photo-editor SDK class HorizontalListView (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class HorizontalListView extends android.support.v7.widget.RecyclerView {
}
