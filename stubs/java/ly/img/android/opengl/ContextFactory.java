package ly.img.android.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/*
 * Stand-in for the photo-editor SDK's ContextFactory (the SDK core is not served; GL renderer part,
 * plain stand-in): makes a GLES context of the given version and remembers it for sharing.
 */
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** The parts of a made context the GL worker needs to share it. */
    public static class GlContext {
        public final EGL10 egl;
        public final EGLDisplay display;
        public final EGLSurface surface;
        public final EGLContext context;
        public final EGLConfig config;

        GlContext(EGL10 egl, EGLDisplay display, EGLSurface surface, EGLContext context, EGLConfig config) {
            this.egl = egl;
            this.display = display;
            this.surface = surface;
            this.context = context;
            this.config = config;
        }
    }

    private final int glVersion;
    private volatile GlContext glContext;

    public ContextFactory(int glVersion) {
        this.glVersion = glVersion;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL10.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
        glContext = new GlContext(egl, display, egl.eglGetCurrentSurface(EGL10.EGL_DRAW), context, config);
        return context;
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        glContext = null;
        egl.eglDestroyContext(display, context);
    }

    public GlContext getGlContext() {
        return glContext;
    }
}
