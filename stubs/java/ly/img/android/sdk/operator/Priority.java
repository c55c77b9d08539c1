package ly.img.android.sdk.operator;


/*
 * Stand-in for the photo-editor SDK class Priority (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public enum Priority {
}
