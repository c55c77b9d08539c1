/*
 * Loads the source image on a worker thread and uploads it on the GL thread. It then renders the
 * image into a framebuffer the size of the image rect, applying the stored rotation, and saves a
 * preview bitmap. loadImageAsync publishes pendingBitmap, cropRect and rotation, then sets loaded
 * and invalidates. The next applyEffect uploads the bitmap once, and each redraw after that draws
 * the image rotated into resultTexture. saveResult reads resultTexture back, flips it vertically
 * and stores it as the preview bitmap. Until a load has completed, cropRect is null, nothing is
 * drawn and the empty image texture is returned.
 */
package ly.img.android.sdk.operator.preview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;

public class GlLoadOperation extends GlOperation {
    private GlShape shape;
    private GlProgramShapeDraw shapeProgram;
    /**
     * Rotation in degrees as reported by the load settings; only 0, 90, 180 and 270 change the
     * shape.
     */
    private int rotation = 0;
    private GlImageTexture imageTexture;
    private GlFrameBufferTexture resultTexture;

    /**
     * loaded marks that the worker has finished decoding, and uploaded marks that pendingBitmap
     * has reached imageTexture; a new load resets uploaded to false.
     */
    private boolean loaded = false;
    private boolean uploaded = false;
    private Bitmap pendingBitmap = BitmapFactoryUtils.EMPTY_BITMAP;
    private Rect cropRect = null;

    @Override
    protected void initialize() {
        imageTexture = new GlImageTexture();
        imageTexture.setMinMagFilterAndWrap(GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        shape = new GlShape(GlShape.SHAPE_ROTATION_0, false);

        shapeProgram = new GlProgramShapeDraw();
    }

    @SuppressLint("SwitchIntDef")
    @Nullable
    @Override
    protected GlTexture applyEffect(GlTexture texture) {
        // Uploads at most once per load. Setting pendingBitmap to null lets the decoded bitmap be
        // freed. The invalidate here, arriving while a redraw is already pending, makes
        // finishRedraw schedule one more pass.
        if (!uploaded && this.loaded) {
            imageTexture.setBitmap(pendingBitmap);
            uploaded = true;
            pendingBitmap = null;

            invalidate();
        }
        if (isRedrawNeeded()) {
            if (cropRect != null) {
                // Any other rotation value leaves the shape with the vertices from its previous
                // update.
                switch (rotation) {
                    case 0:
                        shape.updateVertices(GlShape.SHAPE_ROTATION_0);
                        break;
                    case 90:
                        shape.updateVertices(GlShape.SHAPE_ROTATION_90);
                        break;
                    case 180:
                        shape.updateVertices(GlShape.SHAPE_ROTATION_180);
                        break;
                    case 270:
                        shape.updateVertices(GlShape.SHAPE_ROTATION_270);
                        break;
                }
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                // The result framebuffer is reallocated only when the image rect size changes;
                // otherwise the existing one is redrawn.
                if (resultTexture == null || resultTexture.getWidth() != cropRect.width() || resultTexture.getHeight() != cropRect.height()) {
                    resultTexture = new GlFrameBufferTexture(cropRect.width(), cropRect.height());
                }
                resultTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
                resultTexture.activate();
                shape.enable(shapeProgram);
                shapeProgram.bindImage(imageTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shape.disable();
                resultTexture.endRender();

                // A preview bitmap is saved on every redraw, not only after a new load.
                saveResult();

                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                finishRedraw();
            }
        }
        // Before the first draw, this returns the image texture, which holds either nothing or the
        // raw uploaded bitmap.
        return resultTexture == null ? imageTexture : resultTexture;
    }

    private void saveResult() {
        try {
            Bitmap source;
            // The region covers the whole result texture; obtainRoundedRect turns it into an
            // integer Rect for the read.
            MultiRect rect = MultiRect.obtain(0,
                    0,
                    resultTexture.getWidth(),
                    resultTexture.getHeight());
            Rect square = rect.obtainRoundedRect();
            rect.recycle();

            source = resultTexture.readBitmapRegion(
                    square.left,
                    square.top,
                    square.width(),
                    square.height());

            RectRecycler.recycle(square);

            // A scale of -1 on y flips the image vertically, because framebuffer rows are read
            // back bottom row first.
            Matrix matrix = new Matrix();
            matrix.setScale(1, -1, source.getHeight(), source.getWidth());
            Bitmap toSave = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            source.recycle();
            EditorLoadSettings.setPreviewBitmap(toSave);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @AnyThread
    protected void loadImageAsync(final EditorLoadSettings settings, final EditorShowState editorShowState) {
        // Decoding runs on the shared worker as a task with a fixed name.
        ThreadUtils.getWorker().addTask(new ThreadUtils.ReplaceThreadRunnable("GlLoadOperationLoadPreview") {
            @Override
            public void run() {
                if (!settings.isSourceMissing()) {
                    String path = settings.getImagePath();
                    rotation = settings.getImageRotation();
                    Rect maxPreviewSize = editorShowState.getImageRect();
                    // The decode is limited by the larger side of the image rect: a 1080 by 720
                    // rect gives a limit of 1080.
                    pendingBitmap = BitmapFactoryUtils.decodeFile(path, Math.max(maxPreviewSize.width(), maxPreviewSize.height()), false, false);
                } else {
                    pendingBitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                }

                // A failed decode falls back to the same broken-file drawable used for a missing
                // source, so the upload always has a bitmap.
                if (pendingBitmap == null) {
                    pendingBitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                }

                // loaded is set last, after cropRect and pendingBitmap, so applyEffect only sees
                // it once the other values have been assigned.
                cropRect = editorShowState.getImageRect();
                uploaded = false;
                loaded = true;

                invalidate();
            }
        });
    }

    @Override
    public void bindState(StateHandler stateHandler) {

    }
}
