package ly.img.android.sdk.tools;


/*
 * Stand-in for the photo-editor SDK class AbstractColorEditorTool (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public abstract class AbstractColorEditorTool<T> extends AbstractEditorTool {
    /** Hears the colour picked for a colour type. */
    public interface OnColorSelected<T> {
        void onColorSelected(int color, T type);
    }
}
