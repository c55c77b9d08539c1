package ly.img.android.sdk.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.Nullable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ly.img.android.acs.Camera;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's PreviewRenderer (the SDK core is not served; GL renderer part,
 * plain stand-in): the camera preview's renderer. It clears the surface; no camera frames exist here.
 */
public class PreviewRenderer implements GLSurfaceView.Renderer {

    /** The view the renderer draws for. */
    public interface RendererCallback {
        void requestRender();

        void onSurfaceSizeChanged(int width, int height);
    }

    private final RendererCallback callback;
    @Nullable
    private final StateHandler stateHandler;
    @Nullable
    private Camera camera;

    public PreviewRenderer(RendererCallback callback, @Nullable StateHandler stateHandler) {
        this.callback = callback;
        this.stateHandler = stateHandler;
    }

    public void attachCamera(Camera camera, boolean mirrored, int width, int height) {
        this.camera = camera;
        callback.requestRender();
    }

    public void release() {
        camera = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        callback.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
