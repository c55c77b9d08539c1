package ly.img.android.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/*
 * Stand-in for the photo-editor SDK's ConfigChooser (the SDK core is not served; GL renderer part,
 * plain stand-in): picks the first RGBA8888 config the display offers.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private final boolean withDepth;
    private final int glVersion;

    public ConfigChooser(boolean withDepth, int glVersion) {
        this.withDepth = withDepth;
        this.glVersion = glVersion;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, withDepth ? 16 : 0, EGL10.EGL_RENDERABLE_TYPE, glVersion == 2 ? 4 : 1,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        egl.eglChooseConfig(display, attributes, configs, 1, count);
        return count[0] > 0 ? configs[0] : null;
    }
}
