/*
 * Backs a 2D GL texture with a bitmap layer that has separate read and write layers: callers draw
 * into the write layer's Canvas, call commitCanvas, and the next draw uploads the write layer's
 * bitmap into the texture. setSize must run before getCanvas, copyBitmap or commitCanvas, since it
 * creates the layer they use. Width and height are capped at the maximum texture size and reset to
 * zero on release.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import ly.img.android.sdk.brush.BitmapLayer;

public class GlBitmapCanvasTexture extends GlTexture {

    private static final int textureTarget = GLES20.GL_TEXTURE_2D;
    private int width = 0;
    private int height = 0;
    private BitmapLayer.ConcurrentLayer canvasLayer = null;

    /**
     * Starts true so the first draw uploads; commitCanvas sets it again after each drawing.
     */
    private boolean dirty = true;

    public GlBitmapCanvasTexture(
    ) {
        super(textureTarget);
    }

    @Override
    public void bind(int textureUnit) {
        // Binding passes only the filter and wrap settings to allocateStorage; pixels are sent by
        // uploadBitmap.
        allocateStorage(minFilter, magFilter, wrapS, wrapT);
    }

    @Override
    protected void release() {
        super.release();

        width = 0;
        height = 0;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setSize(int width, int height) {
        ensureCreated();

        // An unchanged size returns early, so the existing layer and what was drawn on it are
        // kept.
        if (this.width == width && height == this.height) {
            return;
        }
        int maxSize = getMaxTextureSize();

        // E.g. a request of 8000x600 with a limit of 4096 becomes 4096x600.
        width = Math.min(width, maxSize);
        height = Math.min(height, maxSize);

        // The layer is created again whenever the size changes, so its bitmap matches width and
        // height.
        if(canvasLayer == null || this.width != width || this.height != height){
            canvasLayer = new BitmapLayer.ConcurrentLayer(width, height, Bitmap.Config.ARGB_8888);
        }
        this.width = width;
        this.height = height;
    }

    protected void uploadBitmap() {
        ensureCreated();
        BitmapLayer.ConcurrentLayer layer = this.canvasLayer;

        // With no texture handle or no layer yet, nothing is uploaded and only an error is logged.
        if (textureHandle == 0 || canvasLayer == null) {
            Log.e("Texture", "Error loading texture.");
            return;
        }

        GLES20.glBindTexture(textureTarget, textureHandle);
        GLUtils.texImage2D(textureTarget, 0, layer.getWriteLayer().getBitmap(), 0);

        // The layer is synced only after its write bitmap has been uploaded.
        layer.sync();

        refreshTexture();
    }

    public Bitmap copyBitmap() {
        // Returns a new mutable ARGB_8888 copy of the read layer, so callers can keep or change it
        // without touching the layer; before setSize this throws NullPointerException.
        return canvasLayer.getReadLayer().getBitmap().copy(Bitmap.Config.ARGB_8888, true);
    }
    
    public Canvas getCanvas() {
        return canvasLayer.getWriteLayer();
    }

    public void commitCanvas() {
        // Syncing the layer and flagging dirty makes the next draw upload the committed drawing.
        canvasLayer.sync();
        dirty = true;
        markChanged();
    }

    @Override
    public void draw(int linkedUniformLocation, int imgUniformId) {
        // The upload runs before the base draw so the texture holds the latest committed drawing.
        if (dirty) {
            uploadBitmap();
        }
        super.draw(linkedUniformLocation, imgUniformId);
    }

    @Override
    public boolean isExternal() {
        return false;
    }
}
