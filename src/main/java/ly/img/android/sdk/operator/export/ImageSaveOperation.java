/*
 * Writes the rendered image to the file at the state's output path, either as a PNG, as one JPEG,
 * or as a JPEG streamed in horizontal bands through ImglyJpeg when the estimated memory need is
 * too large. process asks the operator for source bitmaps covering rects from getRect at scale 1
 * and reports progress as it goes. Only the JPEG path for images at least 32 pixels in each
 * dimension writes EXIF data, calls PESDK.saveEdit and returns the request's result; every other
 * exit returns null. uploadImage is independent of process and sends an existing file as a
 * multipart POST, numbering uploads with a static counter shared by all instances.
 */
package ly.img.android.sdk.operator.export;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;

import ly.img.android.PESDK;
import ly.img.android.sdk.encoder.jpeg.ImglyJpeg;
import ly.img.android.sdk.exif.Exify;
import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.operator.Priority;
import ly.img.android.ui.utilities.MemoryUtility;

/**
 * Saves image to a given path
 */
@SuppressWarnings("WeakerAccess")
public class ImageSaveOperation extends Operation<EditorSaveSettings>{

    /**
     * Multipart headers and boundaries must be separated by CRLF, not a bare newline.
     */
    private static final String NEWLINE = "\r\n";
    /**
     * Static and incremented on each upload, so names stay distinct across instances within one
     * process.
     */
    private static int imageCounter = 0;

    public ImageSaveOperation() {
        super(EditorSaveSettings.class);
    }

    @NonNull
    @Override
    protected Priority getPriority() {
        return Priority.SHOW;
    }

    @Override
    protected String getOperationName() {
        return getClass().getName();
    }

    @Nullable
    @Override
    public synchronized RequestResultI process(final Operator operator, EditorSaveSettings state, ResultRegionI request) {
        RequestResultI result = request.getResult();
        ResultRegionI region = request;

        File file = new File(state.getOutputPath());
        float scale = 1;

        // Export always renders at full resolution.
        region.getRequest().setScale(scale);

        Rect tileRect = getRect(operator, scale);
        // format 2 is written as PNG
        if (state.getFormat() == 2) {
            OutputStream fileOutputStream = null;

            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                reportProgress(operator, 0, 2, 0);

                region.getRequest().setRect(tileRect);

                SourceRequestAnswerI sourceRequestAnswerI = requestSourceAnswer(operator, region.getRequest());
                Bitmap bitmap = sourceRequestAnswerI.getBitmap();


                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                reportProgress(operator, 0, 2, 1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fileOutputStream != null)
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return null;
        }

        // Images under 32 pixels in either dimension skip the memory estimate and are written
        // whole in the else branch below.
        if (tileRect.height() >= 32 && tileRect.width() >= 32) {
            // The band count is width × height × memory factor × 4 bytes per pixel divided by a
            // sixth of free memory, for example 4000 × 3000 × 2 × 4 = 96,000,000 over a 24,000,000
            // budget gives 4 bands; max(ONE) keeps it at least 1 so the division below never
            // divides by zero.
            long bandMemoryBudget = MemoryUtility.getFreeMemory() / 6;
            BigDecimal numberOfBandsFit = new BigDecimal(tileRect.width())
                    .multiply(new BigDecimal(tileRect.height()))
                    .multiply(getMemoryFactor(operator))
                    .multiply(new BigDecimal(4))
                    .divide(new BigDecimal(bandMemoryBudget), roundingMode)
                    .max(BigDecimal.ONE);

            int tileCount = numberOfBandsFit.intValue();
            OutputStream fileOutputStream = null;
            try {
                // Continuing the example, 3000 / 4 = 750 rows per band, rounded up to 752 so each
                // band height is a multiple of 8, while the width is rounded down to a multiple of
                // 8 (4000 stays 4000).
                int largestTileHeight = tileRect.height() / tileCount;
                int tileWidth = (tileRect.width() / 8) * 8;
                int tileHeight = ((largestTileHeight + 7) / 8) * 8;

                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                // A single band is enough unless the settings force tiling, in which case the
                // bitmap is compressed in one piece with Android's JPEG encoder.
                if (!state.isForceTiled() && tileCount <= 1) {
                    reportProgress(operator, 0, 3, 0);

                    region.getRequest().setRect(tileRect);

                    SourceRequestAnswerI sourceRequestAnswerI = requestSourceAnswer(operator, region.getRequest());

                    reportProgress(operator, 0, 3, 1);

                    Bitmap bitmap = sourceRequestAnswerI.getBitmap();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, state.getQuality(), fileOutputStream);
                    sourceRequestAnswerI.recycle();
                    reportProgress(operator, 0, 3, 2);
                } else {
                    // The encoder is told the full image height and the band height up front, so
                    // bands must be written top to bottom in order.
                    ImglyJpeg imglyJpeg = new ImglyJpeg(tileWidth, tileRect.height(), tileHeight, state.getQuality(), fileOutputStream);

                    int currentProgress = 0;
                    // With 752-row bands the loop requests bands starting at rows 0, 752, 1504 and
                    // 2256, four in all.
                    for (int y = tileRect.top; y < tileRect.bottom; y += tileHeight) {
                        reportProgress(operator, 0, tileCount, currentProgress++);

                        region.getRequest().setRect(RectRecycler.obtain(tileRect.left, y, tileRect.left + (tileWidth), y + tileHeight));

                        // Garbage collection before, during and after each band tries to free the
                        // previous band's memory before the next one is allocated.
                        System.gc();

                        // A missing tile answer or bitmap is requested again after a GC and a
                        // one-second pause, at most five times; then the export gives up.
                        int retries = 5;
                        SourceRequestAnswerI tileRequestAnswerI = requestSourceAnswer(operator, region.getRequest());
                        while ((tileRequestAnswerI == null || tileRequestAnswerI.getBitmap() == null) && retries > 0) {
                            System.gc();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            tileRequestAnswerI = requestSourceAnswer(operator, region.getRequest());
                            retries--;
                        }
                        // Giving up returns null without writing EXIF data; the finally block
                        // still closes the partly written file.
                        if (tileRequestAnswerI == null || tileRequestAnswerI.getBitmap() == null) {
                            return null;
                        }

                        System.gc();

                        imglyJpeg.writeBitmap(tileRequestAnswerI.getBitmap());
                        // Each band's answer is recycled right after it is encoded so at most one
                        // band bitmap is held at a time.
                        tileRequestAnswerI.recycle();

                        System.gc();
                    }

                    // finish must follow the last band so the encoder can complete the JPEG
                    // stream.
                    imglyJpeg.finish();
                    reportProgress(operator, 0, 2, 1);
                }
                // Flushing pushes the buffered JPEG bytes into the file before the EXIF mode works
                // with the file path.
                fileOutputStream.flush();

                ExifMode mode = state.getExifMode();
                // Orientation 1 marks the pixels as upright, since any rotation is already
                // rendered into the image.
                mode.write(Exify.TAG.ORIENTATION, Short.valueOf((short) 1));
                // The EXIF mode receives both the loaded source image path and the new file's
                // path.
                mode.write(operator.getState(EditorLoadSettings.class).getImagePath(), file.getAbsolutePath());
                PESDK.saveEdit();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fileOutputStream != null)
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return null;
        } else {
            OutputStream fileOutputStream = null;

            try {
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(file));

                reportProgress(operator, 0, 2, 0);

                region.getRequest().setRect(tileRect);

                SourceRequestAnswerI sourceRequestAnswerI = requestSourceAnswer(operator, region.getRequest());
                Bitmap bitmap = sourceRequestAnswerI.getBitmap();

                bitmap.compress(Bitmap.CompressFormat.JPEG, state.getQuality(), fileOutputStream);
                reportProgress(operator, 0, 2, 1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fileOutputStream != null)
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            return null;
        }
    }

    @Override
    protected BigDecimal estimateMemoryFactor(Operator operator, EditorSaveSettings state) {
        // Allows 1.5 times the image size plus whatever the tiled JPEG encoder reports it needs.
        return new BigDecimal("1.5").add(ImglyJpeg.getMemoryFactor());
    }

    @Override
    public Rect computeRect(Operator operator, float scale) {
        return getRect(operator, scale);
    }

    public int uploadImage(final File fileToUpload, final String url) throws IOException {
        // The boundary separates the parts of the body and is repeated in the Content-Type header.
        String boundary = "===askdkasdwmaxksdjkndijwqndqndqwj===";
        String charset = "UTF-8";

        HttpURLConnection httpConn;
        httpConn = (HttpURLConnection) new URL(url).openConnection();
        httpConn.setRequestMethod("POST");
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);

        httpConn.setUseCaches(false);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        OutputStream outputStream = httpConn.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, charset));
        // First part is a plain text field result[name] holding image_ followed by the counter,
        // e.g. image_0 on the first call.
        writer.append("--" + boundary).append(NEWLINE);
        writer.append("Content-Disposition: form-data; name=\"result[name]\"").append(NEWLINE);
        writer.append("Content-Type: text/plain; charset=" + charset).append(NEWLINE);
        writer.append(NEWLINE);
        writer.append("image_" + imageCounter++).append(NEWLINE);
        // The writer buffers text, so it is flushed before raw bytes go straight to outputStream;
        // otherwise the headers could arrive after the file data.
        writer.flush();

        writer.append("--" + boundary).append(NEWLINE);
        writer.append("Content-Disposition: form-data; name=\"result[image]\"; filename=\"" + "image.jpg" + "\"").append(NEWLINE);
        writer.append("Content-Type: image/jpeg").append(NEWLINE);
        writer.append("Content-Transfer-Encoding: binary").append(NEWLINE);
        writer.append(NEWLINE);
        writer.flush();

        // The file is copied in 4 KB chunks directly to the connection stream, bypassing the
        // character writer so the binary data is not re-encoded.
        FileInputStream inputStream = new FileInputStream(fileToUpload);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        outputStream.flush();

        // CRLF ends the file part, then the boundary followed by two dashes closes the multipart
        // body.
        writer.append(NEWLINE);
        writer.flush();

        writer.append("--" + boundary + "--").append(NEWLINE);
        writer.close();
        outputStream.close();

        // Returns the HTTP status code; any IOException from connecting, writing or reading the
        // file propagates to the caller.
        int status = httpConn.getResponseCode();

        httpConn.disconnect();
        return status;
    }

    @Override
    public boolean canProcess(EditorSaveSettings state) {
        return true;
    }

}
