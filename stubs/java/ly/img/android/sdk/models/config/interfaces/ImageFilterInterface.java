package ly.img.android.sdk.models.config.interfaces;


/*
 * Stand-in for the photo-editor SDK class ImageFilterInterface (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public interface ImageFilterInterface {
}
