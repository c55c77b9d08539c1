package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's RevertStrategy (the SDK core is not served).
 * How a @RevertibleField value is kept in a save state.
 */
public enum RevertStrategy {
    /** The value itself (primitives, immutable values). */
    REFERENCE,
    /** A copy of the value, so later changes of the live object do not reach the saved one. */
    CLONE_REVERT,
    /** A copy of a list of settings, with the save state of each settings in it. */
    SETTINGS_LIST_REVERT
}
