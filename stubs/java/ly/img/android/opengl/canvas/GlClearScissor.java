package ly.img.android.opengl.canvas;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

/*
 * Stand-in for the photo-editor SDK's GlClearScissor (the SDK core is not served; GL renderer part,
 * plain stand-in): limits drawing to a rect given in view pixels (y down).
 */
public class GlClearScissor extends GlObject {
    private final Rect clip = new Rect();

    public void setClipRect(RectF rect, int width, int height) {
        int left = Math.round(rect.left);
        int right = Math.round(rect.right);
        clip.set(left, Math.round(height - rect.bottom), right, Math.round(height - rect.top));
    }

    public void setClipRect(Rect rect, int width, int height) {
        clip.set(rect.left, height - rect.bottom, rect.right, height - rect.top);
    }

    public void enableScissor() {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(clip.left, clip.top, clip.width(), clip.height());
    }

    public void disableScissor() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /** Clears the clip rect to transparent. */
    public void clear() {
        enableScissor();
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        disableScissor();
    }

    @Override
    protected void onRelease() {
    }

    public void set(RectF rect, int width, int height) {
        setClipRect(rect, width, height);
    }

    public void enable() {
        enableScissor();
    }

    public void disable() {
        disableScissor();
    }
}
