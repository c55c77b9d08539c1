package ly.img.android.sdk.encoder.jpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;

/*
 * Stand-in for the photo-editor SDK's ImglyJpeg (the SDK core is not served; the native tiled JPEG
 * encoder). Same interface: bands of the image are written top to bottom and finish() completes the
 * file; here the bands are put together in one bitmap that is compressed at finish().
 */
public class ImglyJpeg {
    private final int width;
    private final int height;
    private final int quality;
    private final OutputStream outputStream;
    private final Bitmap image;
    private final Canvas canvas;
    private int nextTop = 0;

    public ImglyJpeg(int width, int height, int bandHeight, int quality, OutputStream outputStream) {
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.outputStream = outputStream;
        this.image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(image);
    }

    /** Memory the encoder needs per image pixel (in units of 4 bytes): the whole image is held. */
    public static BigDecimal getMemoryFactor() {
        return BigDecimal.ONE;
    }

    /** Writes the next band (its rows below the previous band). */
    public void writeBitmap(Bitmap band) {
        if (band == null || nextTop >= height) {
            return;
        }
        canvas.drawBitmap(band, 0, nextTop, null);
        nextTop += band.getHeight();
    }

    /** Encodes the bands written so far as one JPEG into the stream. */
    public void finish() throws IOException {
        image.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        outputStream.flush();
        canvas.setBitmap(null);
        image.recycle();
    }
}
