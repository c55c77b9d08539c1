package ly.img.android.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/*
 * Stand-in for the photo-editor SDK's GlWorker (the SDK core is not served; GL renderer part, plain
 * stand-in): keeps the context a GL view shares with it. No GL work runs here.
 */
public class GlWorker {
    /** Set when the worker wants a context; the next GL frame hands one over. */
    public static volatile boolean contextRequested = false;

    private EGLContext sharedContext;

    public void shareGlContext(EGL10 egl, EGLDisplay display, EGLSurface surface, EGLContext context, EGLConfig config) {
        this.sharedContext = context;
    }

    public boolean hasSharedContext() {
        return sharedContext != null;
    }
}
