/*
 * Exposes the camera preview stream as an external OES texture through a SurfaceTexture.
 * attachCamera creates the SurfaceTexture on the texture handle, records the preview size and
 * routes the camera preview into it. Each frame-available callback is forwarded to the listener
 * given to attachCamera; updateFrame then latches the frame into the texture, and
 * readTransformMatrix gives the matrix for sampling it. release detaches the callback and frees
 * the SurfaceTexture.
 */
package ly.img.android.opengl.textures;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.support.annotation.NonNull;
import android.util.Log;

import ly.img.android.acs.Camera;

public class GlCameraTexture extends GlTexture implements SurfaceTexture.OnFrameAvailableListener {

    private int width = 0;
    private int height = 0;

    /**
     * Replaced on every attachCamera call, even when attaching then fails, and invoked from
     * onFrameAvailable.
     */
    private OnFrameAvailableListener frameListener;
    private static final int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * Texture that would be streamed from camera.
     * <p>
     * It is put into the rendering pipeline as a drawing destination.
     * <p>
     * We can then request {@link SurfaceTexture#updateTexImage}
     * which latches the image contents from the image stream we can then use
     * the current texture-object as its source.
     */
    private SurfaceTexture surfaceTexture;

    public GlCameraTexture(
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
        if (surfaceTexture != null) {
            // The callback is cleared before release, so no frame notice reaches this object after
            // the SurfaceTexture is gone.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Synchronized on the same lock as onFrameAvailable, so swapping the listener and delivering a
     * frame never interleave.
     */
    public synchronized void attachCamera(@NonNull Camera cam, OnFrameAvailableListener listener) {
        ensureCreated();

        this.frameListener = listener;

        if (textureHandle == 0) {
            Log.e("Texture", "Error binding camera texture.");
            return;
        }
        Camera.Size previewSize = cam.getPreviewSize();

        // Without a preview size, width and height keep their old values and the camera is not
        // connected.
        if (previewSize == null) {
            Log.e("Texture", "Camera provides no preview size.");
            return;
        }
        width = previewSize.width;
        height = previewSize.height;

        // The SurfaceTexture is made once and reused by later attaches, so it keeps its
        // registration with this object.
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(textureHandle);
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        allocateStorage(minFilter, magFilter, wrapS, wrapT);

        cam.setPreviewTexture(surfaceTexture);
    }

    public void updateFrame() {
        if (surfaceTexture != null) {
            // updateTexImage must run on the thread whose GL context owns the texture;
            // refreshTexture follows so the new frame is picked up.
            surfaceTexture.updateTexImage();
            refreshTexture();
        }
    }

    /**
     * Fills mMatrix, which must hold 16 floats, with the transform for the latched frame; with no
     * SurfaceTexture the array is left unchanged.
     */
    public void readTransformMatrix(float[] mMatrix) {
        if (surfaceTexture != null)
            surfaceTexture.getTransformMatrix(mMatrix);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameListener.onCameraFrame(this);
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    public interface OnFrameAvailableListener {
        void onCameraFrame(GlCameraTexture texture);
    }
}
