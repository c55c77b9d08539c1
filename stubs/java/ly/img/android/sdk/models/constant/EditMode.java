package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's EditMode (the SDK core is not served).
 * What the preview currently lets the user do.
 */
public enum EditMode {
    NONE, PREVIEW, PREVIEW_WITH_LAYERS, STATIC, ZOOM, PINCH_ZOOM, TRANSFORM, CROP, FRAME, FOCUS, STICKER, DRAW
}
