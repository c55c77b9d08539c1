package ly.img.android;


/*
 * Stand-in for the photo-editor SDK class Feature (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public enum Feature {
}
