package ly.img.android.ui.utilities;


/*
 * Stand-in for the photo-editor SDK class MemoryUtility (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class MemoryUtility {
}
