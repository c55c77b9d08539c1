package ly.img.sdk.android.annotations.gl;


/*
 * Stand-in for the photo-editor SDK class GlProgramCreate (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public @interface GlProgramCreate {
}
