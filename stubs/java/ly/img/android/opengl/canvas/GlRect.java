package ly.img.android.opengl.canvas;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.Nullable;

/*
 * Stand-in for the photo-editor SDK's GlRect (the SDK core is not served; GL renderer part, plain
 * stand-in): a quad placed by a rect.
 */
public class GlRect extends GlShape {
    public GlRect(boolean isStatic) {
        super(isStatic);
    }

    public GlRect() {
        this(false);
    }

    /** Places the quad on the rect (pixels), mapped by the matrix, in a view of width x height. */
    public void setShape(RectF rect, @Nullable Matrix matrix, int width, int height) {
        float[] points = {rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom};
        if (matrix != null) {
            matrix.mapPoints(points);
        }
        convertToGlCoordinates(points, width, height);
        updateShapeVertices(points);
    }

    public void setRect(RectF rect, @Nullable Matrix matrix, int width, int height) {
        setShape(rect, matrix, width, height);
    }
}
