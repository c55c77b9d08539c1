package ly.img.android.sdk.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

/*
 * Stand-in for the photo-editor SDK's BitmapLayer (the SDK core is not served).
 * A canvas drawing into its own bitmap; ConcurrentLayer is a pair of them: one written, one read,
 * sync() copies the written one over.
 */
public class BitmapLayer extends Canvas {

    /** Two layers: draw into the write layer, sync to show it in the read layer. */
    public static class ConcurrentLayer {
        private final BitmapLayer writeLayer;
        private final BitmapLayer readLayer;

        public ConcurrentLayer(int width, int height, Bitmap.Config config) {
            writeLayer = new BitmapLayer(width, height, config);
            readLayer = new BitmapLayer(width, height, config);
        }

        public BitmapLayer getWriteLayer() {
            return writeLayer;
        }

        public synchronized BitmapLayer getReadLayer() {
            return readLayer;
        }

        public synchronized void sync() {
            readLayer.clear();
            readLayer.drawBitmap(writeLayer.getBitmap(), 0, 0, null);
        }
    }

    private final Bitmap bitmap;
    private boolean drawing = false;

    public BitmapLayer(int width, int height, Bitmap.Config config) {
        this(Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config));
    }

    private BitmapLayer(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean hasSize(int width, int height) {
        return bitmap.getWidth() == width && bitmap.getHeight() == height;
    }

    /** Clears to transparent; returns this layer. */
    public BitmapLayer clear() {
        drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        return this;
    }

    public synchronized void startDrawing() {
        drawing = true;
    }

    public synchronized void finishDrawing() {
        drawing = false;
    }

    public synchronized boolean isDrawing() {
        return drawing;
    }
}
