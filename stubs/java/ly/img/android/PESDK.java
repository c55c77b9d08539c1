package ly.img.android;


/*
 * Stand-in for the photo-editor SDK class PESDK (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class PESDK {
}
