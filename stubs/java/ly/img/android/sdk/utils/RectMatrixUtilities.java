package ly.img.android.sdk.utils;


/*
 * Stand-in for the photo-editor SDK class RectMatrixUtilities (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class RectMatrixUtilities {
}
