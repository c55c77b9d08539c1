package ly.img.android.sdk.views;

import android.graphics.Canvas;

/*
 * Stand-in for the photo-editor SDK's UIOverlayDrawer (the SDK core is not served).
 * A view that draws handles and guides over the preview (in the UIOverlay above all layers).
 */
public interface UIOverlayDrawer {
    void drawUiOverlay(Canvas canvas);
}
