/*
 * Lets Android Canvas drawing feed an external OES texture: drawing goes into a Surface that wraps
 * a SurfaceTexture, and the texture picks it up on draw. lockCanvas and unlockCanvas bracket each
 * drawing; unlockCanvas marks the frame dirty, so the next updateFrame, which draw calls, latches
 * it with updateTexImage. bind creates the SurfaceTexture and Surface once and applies the stored
 * size. setSize caps sizes at the maximum texture size.
 */
package ly.img.android.opengl.textures;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.view.Surface;

public class GlCanvasTexture extends GlTexture {

    private int width = 0;
    private int height = 0;
    private static final int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * Receives what is drawn into {@link #surface}.
     * <p>
     * {@link SurfaceTexture#updateTexImage()} latches the latest drawing
     * into the texture.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Volatile so a write by unlockCanvas is seen by whichever thread runs updateFrame.
     */
    private volatile boolean frameDirty = false;
    private Canvas lockedCanvas;
    private Surface surface;

    public GlCanvasTexture(int width, int height) {
        super(textureTarget);
        this.width = width;
        this.height = height;
    }

    @Override
    public void bind(int textureUnit) {
        allocateStorage(minFilter, magFilter, wrapS, wrapT);
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureUnit);
        }
        // The size is zeroed before setSize so its unchanged-size check cannot skip setting the
        // buffer size on the SurfaceTexture.
        int width = this.width;
        int height = this.height;
        this.width = 0;
        this.height = 0;
        setSize(width, height);
        // The Surface is created once, after the buffer size is set, and kept across later binds.
        if (surface == null) {
            surface = new Surface(surfaceTexture);
        }
    }

    @Override
    protected void release() {
        super.release();
        surface.release();
        surface = null;
        surfaceTexture.release();
        surfaceTexture = null;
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

    public void setSize(int width, int height) {
        ensureCreated();

        // Needs bind to have created the SurfaceTexture first. An equal size returns early;
        // otherwise it is capped, e.g. 5000x300 with a limit of 4096 gives 4096x300.
        if (this.width == width && height == this.height) {
            return;
        }
        int maxSize = getMaxTextureSize();

        width = Math.min(width, maxSize);
        height = Math.min(height, maxSize);

        surfaceTexture.setDefaultBufferSize(width, height);
        this.width = width;
        this.height = height;
    }

    public void updateFrame() {
        // Only a posted drawing triggers updateTexImage; when there is no SurfaceTexture the flag
        // is just cleared.
        if (frameDirty && surfaceTexture != null) {
            frameDirty = false;
            surfaceTexture.updateTexImage();
            refreshTexture();
        } else if (surfaceTexture == null) {
            frameDirty = false;
        }
    }

    @WorkerThread
    @Override
    protected void refreshTexture() {
        // Uses the external refresh instead of the base one, matching the external OES target.
        refreshExternalTexture();
    }

    @Nullable
    public Canvas lockCanvas() {
        if (surface == null) {
            return null;
        }
        // Passing null locks the whole surface; the canvas is kept so unlockCanvas can post it.
        // Returns null before bind.
        lockedCanvas = surface.lockCanvas(null);
        return lockedCanvas;
    }

    public void unlockCanvas() {
        // Does nothing without a preceding lockCanvas; after posting, the frame is flagged,
        // textureVersion is bumped and the change is marked, so draw latches the new frame.
        if (lockedCanvas != null) {
            surface.unlockCanvasAndPost(lockedCanvas);
            lockedCanvas = null;
            frameDirty = true;
            textureVersion++;
            markChanged();
        }
    }

    @Override
    public void draw(int linkedUniformLocation, int imgUniformId) {
        // The latest posted drawing is latched before the base draw samples the texture.
        updateFrame();
        GLES20.glBindTexture(textureTarget, 0);
        super.draw(linkedUniformLocation, imgUniformId);
    }

    @Override
    public boolean isExternal() {
        return true;
    }
}
