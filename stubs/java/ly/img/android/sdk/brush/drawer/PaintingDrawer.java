package ly.img.android.sdk.brush.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.brush.models.Painting;
import ly.img.android.sdk.utils.RelativeContext;

/*
 * Stand-in for the photo-editor SDK's PaintingDrawer (the SDK core is not served): draws the strokes
 * of a painting on a canvas (the software path of the export), each as a round line of its brush.
 */
public class PaintingDrawer {
    private final Painting painting;
    private final RelativeContext context;

    public PaintingDrawer(Painting painting, RelativeContext context) {
        this.painting = painting;
        this.context = context;
    }

    /** Draws every stroke (or only the finished ones). */
    public void draw(Canvas canvas, boolean finishedOnly) {
        Painting.PaintingChunkList chunks = painting.getPaintChunks();
        chunks.readLock();
        try {
            for (PaintChunk chunk : chunks) {
                if (finishedOnly && !chunk.isFinished()) {
                    continue;
                }
                drawChunk(canvas, chunk);
            }
        } finally {
            chunks.readUnlock();
        }
    }

    private void drawChunk(Canvas canvas, PaintChunk chunk) {
        List<float[]> points = chunk.getPoints();
        if (points.isEmpty()) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(chunk.brush.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(context.toAbsoluteSize(chunk.brush.size));
        Path path = new Path();
        float[] first = points.get(0);
        path.moveTo(context.toAbsoluteX(first[0]), context.toAbsoluteY(first[1]));
        for (int i = 1; i < points.size(); i++) {
            float[] point = points.get(i);
            path.lineTo(context.toAbsoluteX(point[0]), context.toAbsoluteY(point[1]));
        }
        if (points.size() == 1) {
            path.lineTo(context.toAbsoluteX(first[0]) + 0.01f, context.toAbsoluteY(first[1]));
        }
        canvas.drawPath(path, paint);
    }
}
