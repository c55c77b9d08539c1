package ly.img.android.sdk.models.constant;

/*
 * Stand-in for the photo-editor SDK's BlendMode (the SDK core is not served).
 * How an overlay is blended on the image; the ordinal is the shader's blend mode number.
 */
public enum BlendMode {
    NORMAL, MULTIPLY, OVERLAY, SCREEN, LIGHTEN, DARKEN, SOFT_LIGHT, HARD_LIGHT, COLOR_BURN
}
