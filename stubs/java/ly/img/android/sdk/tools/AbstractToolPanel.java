package ly.img.android.sdk.tools;


/*
 * Stand-in for the photo-editor SDK class AbstractToolPanel (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public abstract class AbstractToolPanel<T extends AbstractEditorTool> {
}
