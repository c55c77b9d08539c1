package ly.img.sdk.android.annotations;


/*
 * Stand-in for the photo-editor SDK class StateEvents (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public @interface StateEvents {
}
