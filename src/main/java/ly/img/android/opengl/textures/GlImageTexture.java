/*
 * Uploads an Android Bitmap into a 2D GL texture, first scaling it down when it exceeds the size
 * limits, and records the uploaded width and height. setBitmap limits only by the maximum texture
 * size, while uploadBitmap also takes caller limits.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.util.Log;

public class GlImageTexture extends GlTexture {

    /**
     * 0 until a bitmap is uploaded; release resets it to 0.
     */
    private int width = 0;
    private int height = 0;
    private static final int textureTarget = GLES20.GL_TEXTURE_2D;

    public GlImageTexture(
    ) {
        super(textureTarget);
    }

    @Override
    public void bind(int textureUnit) {
        allocateStorage(minFilter, magFilter, wrapS, wrapT);
    }

    @Override
    protected void release() {
        super.release();

        width = 0;
        height = 0;
    }

    @AnyThread
    @Override
    public int getHeight() {
        return height;
    }

    @AnyThread
    @Override
    public int getWidth() {
        return width;
    }

    public void setBitmap(@NonNull Bitmap bitmap) {
        int maxSize = getMaxTextureSize();

        uploadBitmap(bitmap, maxSize, maxSize);
    }

    public void uploadBitmap(
            @NonNull Bitmap bitmap,
            int maxTextureWidth,
            int maxTextureHeight
    ) {
        ensureCreated();
        int maxSize = getMaxTextureSize();
        // Each limit passes through fitTextureSize and is then capped at the maximum texture size.
        maxTextureWidth = Math.min(fitTextureSize(maxTextureWidth), maxSize);
        maxTextureHeight = Math.min(fitTextureSize(maxTextureHeight), maxSize);

        if (bitmap.getWidth() > maxTextureWidth || bitmap.getHeight() > maxTextureHeight) {
            // Both sides are scaled by the same factor, so the bitmap fits within the limits and
            // keeps its aspect ratio.
            float scale = Math.min(maxTextureWidth / (float) bitmap.getWidth(), maxTextureHeight / (float) bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }

        // Size is recorded before the handle check, so it reflects the bitmap even when the upload
        // is skipped.
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        if (textureHandle == 0) {
            Log.e("Texture", "Error loading texture.");
            return;
        }

        GLES20.glBindTexture(textureTarget, textureHandle);
        GLUtils.texImage2D(textureTarget, 0, bitmap, 0);

        refreshTexture();
        // glFlush sends the upload commands to the GPU without waiting for them to finish.
        GLES20.glFlush();
    }

    @Override
    public boolean isExternal() {
        return false;
    }
}
