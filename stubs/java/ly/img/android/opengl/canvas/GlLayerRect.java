package ly.img.android.opengl.canvas;

import android.graphics.Matrix;
import android.graphics.RectF;

/*
 * Stand-in for the photo-editor SDK's GlLayerRect (the SDK core is not served; GL renderer part,
 * plain stand-in): the quad a sticker layer is drawn with.
 */
public class GlLayerRect extends GlRect {
    public GlLayerRect() {
        super(false);
    }

    /** The texture coordinates for the rect (mapped by the matrix) within the render rect. */
    public void setTextureRect(RectF rect, Matrix matrix, RectF renderRect) {
        float[] points = {rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom};
        matrix.mapPoints(points);
        for (int i = 0; i < 8; i += 2) {
            points[i] = (points[i] - renderRect.left) / renderRect.width();
            points[i + 1] = (points[i + 1] - renderRect.top) / renderRect.height();
        }
        updateVertices(points);
    }
}
