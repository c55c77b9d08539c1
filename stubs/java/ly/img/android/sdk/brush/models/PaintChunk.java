package ly.img.android.sdk.brush.models;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the photo-editor SDK's PaintChunk (the SDK core is not served): one stroke, its
 * brush and its points (x, y relative to the image).
 */
public class PaintChunk {
    public final Brush brush;
    private final List<float[]> points = new ArrayList<>();
    private boolean finished = false;

    public PaintChunk(Brush brush) {
        this.brush = brush;
    }

    public synchronized void addPoint(float[] point) {
        points.add(new float[]{point[0], point[1]});
    }

    public synchronized List<float[]> getPoints() {
        return new ArrayList<>(points);
    }

    public synchronized int size() {
        return points.size();
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
