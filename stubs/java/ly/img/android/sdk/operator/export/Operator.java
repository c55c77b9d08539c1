package ly.img.android.sdk.operator.export;


/*
 * Stand-in for the photo-editor SDK class Operator (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class Operator {
}
