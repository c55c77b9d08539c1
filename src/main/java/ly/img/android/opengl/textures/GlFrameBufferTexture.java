/*
 * Provides an offscreen render target: a 2D RGBA texture attached as color attachment 0 of a
 * framebuffer, which can be drawn into, then sampled or read back to the CPU. A render pass calls
 * prepareRender or activate to bind the framebuffer and set the viewport, draws, then calls
 * endRender to restore the default framebuffer and refresh the texture. readPixels and
 * readPixelsRegion bind the framebuffer, wait for pending GL work and copy pixels into a
 * GlRawBitmap, reusing the one passed in when its size matches.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.sdk.models.GlRawBitmap;

@WorkerThread
public class GlFrameBufferTexture extends GlTexture {

    private int width;
    private int height;
    /**
     * 0 until bind generates the framebuffer; release deletes it and sets it back to 0.
     */
    private int framebufferId = 0;
    private int renderbufferId = 0;

    @WorkerThread
    public GlFrameBufferTexture(int x, int y, int width, int height) {
        super(GLES20.GL_TEXTURE_2D);
        int maxSize = getMaxTextureSize();

        // E.g. a request of 5000x2000 with a limit of 4096 keeps 4096x2000.
        this.width = Math.min(width, maxSize);
        this.height = Math.min(height, maxSize);
    }

    @WorkerThread
    public GlFrameBufferTexture(int width, int height) {
        this(0, 0, width, height);
    }

    @Override
    public void bind(int textureUnit) {
        // One int array receives both generated ids in turn.
        int[] ids = new int[1];

        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];

        GLES20.glGenRenderbuffers(1, ids, 0);
        renderbufferId = ids[0];

        // The framebuffer is bound before storage is allocated and attached, so the texture
        // becomes this framebuffer's color attachment.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);

        allocateStorage(minFilter, magFilter, wrapS, wrapT);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, getTextureTarget(), textureUnit, 0);

        // Unbinding the texture, renderbuffer and framebuffer afterwards leaves later GL calls
        // drawing to the default framebuffer.
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void setSize(int widthInt, int heightInt) {
        // Only a real size change reallocates; unlike the constructor, the new size is not capped
        // here.
        if (width != widthInt || height != heightInt) {
            width = widthInt;
            height = heightInt;

            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
            allocateStorage(minFilter, magFilter, wrapS, wrapT);
        }
    }

    @Override
    public void draw(int linkedUniformLocation, int imgUniformId) {
        ensureCreated();
        // imgUniformId is a GL_TEXTUREn unit constant; subtracting GL_TEXTURE0 gives the sampler
        // index n, e.g. GL_TEXTURE2 gives 2.
        GLES20.glUniform1i(linkedUniformLocation, imgUniformId - GLES20.GL_TEXTURE0);
        GLES20.glActiveTexture(imgUniformId);
        GLES20.glBindTexture(getTextureTarget(), textureHandle);
    }

    public void activate() {
        prepareRender(true);
    }

    /**
     * Passing false keeps earlier contents so new drawing lands on top; true clears color and
     * depth to transparent black.
     */
    public void prepareRender(boolean needClearing) {
        ensureCreated();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The viewport matches the texture size so drawing covers it exactly.
        GLES20.glViewport(0, 0, width, height);
        if (needClearing) {
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
    }

    public void endRender() {
        // Restores the default framebuffer first, then binds and refreshes this texture so the
        // rendered contents can be sampled.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlObject.unuse();
        GLES20.glBindTexture(getTextureTarget(), textureHandle);
        refreshTexture();
    }

    @Override
    public void allocateStorage(int minFilterPara, int magFilterPara, int wrapS, int wrapT) {
        // After the base class applies filtering and wrapping, width x height RGBA storage is
        // allocated with no data, so its contents are undefined until drawn.
        super.allocateStorage(minFilterPara, magFilterPara, wrapS, wrapT);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
    }

    @Override
    protected void release() {
        // The framebuffer and renderbuffer are deleted before the base release runs.
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteRenderbuffers(1, new int[]{renderbufferId}, 0);
        framebufferId = 0;
        renderbufferId = 0;
        super.release();
    }

    public GlRawBitmap readPixels(@Nullable GlRawBitmap glRawBitmap) {
        return readPixelsRegion(glRawBitmap, 0, 0, width, height);
    }

    public GlRawBitmap readPixelsRegion(@Nullable GlRawBitmap glRawBitmap, int x, int y, int width, int height) {
        // Negative origins become 0 and the region is capped at the texture size, e.g. 5000x100
        // requested on a 4096x4096 texture reads 4096x100.
        int startX = Math.max(x, 0);
        int startY = Math.max(y, 0);
        int usedWidth = Math.min(width, this.width);
        int usedHeight = Math.min(height, this.height);
        // The passed bitmap is reused only when its size matches; otherwise a new one is made, so
        // callers must use the returned object.
        if (glRawBitmap == null || glRawBitmap.width != usedWidth || glRawBitmap.height != usedHeight) {
            glRawBitmap = new GlRawBitmap(usedWidth, usedHeight);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glViewport(0, 0, this.width, this.height);
        // glFinish waits for pending rendering so the read sees the finished image.
        GLES20.glFinish();

        // position(0) rewinds the buffer so pixels are written from its start.
        GLES20.glReadPixels(startX, startY, usedWidth, usedHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, glRawBitmap.getBuffer().position(0));

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GlObject.unuse();
        return glRawBitmap;
    }

    public Bitmap readBitmap() {
        return readPixels(null).toBitmap();
    }

    public Bitmap readBitmapRegion(int x, int y, int width, int height) {
        // The arguments are capped here and again inside readPixelsRegion.
        return readPixelsRegion(null, Math.max(x, 0), Math.max(y, 0), Math.min(width, this.width), Math.min(height, this.height)).toBitmap();
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

}
