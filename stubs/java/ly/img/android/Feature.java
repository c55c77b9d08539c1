package ly.img.android;

/*
 * Stand-in for the photo-editor SDK's Feature (the SDK core is not served).
 * The editor features a licence can enable.
 */
public enum Feature {
    TRANSFORM, FILTER, ADJUSTMENTS, FOCUS, TEXT, STICKER, FRAME, OVERLAY, BRUSH
}
