package ly.img.android.sdk.operator;

/*
 * Stand-in for the photo-editor SDK's Priority (the SDK core is not served).
 * The order of the export operations: lower runs first.
 */
public enum Priority {
    LOAD, FILTER, LAYER, SHOW
}
