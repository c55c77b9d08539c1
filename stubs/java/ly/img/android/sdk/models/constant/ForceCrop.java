package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's ForceCrop (the SDK core is not served).
 * When the crop tool opens by itself at the start.
 */
public enum ForceCrop {
    SHOW_WHEN_CROP_UNMATCHED, SHOW_ALWAYS, SHOW_NEVER
}
