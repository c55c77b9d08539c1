package ly.img.android.sdk.models;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
 * Stand-in for the photo-editor SDK's GlRawBitmap (the SDK core is not served): RGBA pixels read
 * from a GL frame buffer (rows bottom-up) and their conversion to a Bitmap.
 */
public class GlRawBitmap {
    public final int width;
    public final int height;
    private final ByteBuffer buffer;

    public GlRawBitmap(int width, int height) {
        this.width = width;
        this.height = height;
        this.buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** The pixels as a bitmap, turned upright (GL rows start at the bottom). */
    public Bitmap toBitmap() {
        Bitmap raw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.position(0);
        raw.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        flip.setScale(1f, -1f);
        Bitmap upright = Bitmap.createBitmap(raw, 0, 0, width, height, flip, false);
        if (upright != raw) {
            raw.recycle();
        }
        return upright;
    }
}
