/*
 * Reads GL_MAX_TEXTURE_SIZE through EGL10. It creates a 1x1 pbuffer surface and an OpenGL ES 2
 * context, makes them current, runs the query, and tears everything down in finally.
 * getMaxTextureSize caches the result in a static field under the class lock.
 */
package com.valvavan.skydroid.util.imageloader.util;

import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Queries the GPU for its largest texture edge. Bitmaps drawn on a hardware canvas may not be
 * larger than that.
 */
public final class GLUtils {

  /**
   * Attribute name for the client API version, which EGL10 lacks; it is used below to ask for an
   * ES 2 context.
   */
  private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
  private static final int EGL_OPENGL_ES2_BIT = 4;

  /** -1 until queried. */
  private static int maxTextureSize = -1;

  private GLUtils() {
  }

  /**
   * The GL_MAX_TEXTURE_SIZE of the device, queried once through a small off-screen GL context and
   * kept. 0 when it cannot be known (no GL, or any EGL step fails).
   */
  public static synchronized int getMaxTextureSize() {
    // A failed query stores 0, which is not below 0, so failures are cached and never retried.
    if (maxTextureSize < 0) {
      maxTextureSize = queryMaxTextureSize();
    }
    return maxTextureSize;
  }

  private static int queryMaxTextureSize() {
    EGL10 egl;
    EGLDisplay display = null;
    EGLSurface surface = null;
    EGLContext context = null;
    try {
      // Getting EGL can throw where it is unavailable, and that counts as an unknown size.
      egl = (EGL10) EGLContext.getEGL();
    } catch (RuntimeException | LinkageError e) {
      return 0;
    }
    if (egl == null) {
      return 0;
    }
    try {
      display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (display == null || display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
        return 0;
      }
      EGLConfig[] configs = new EGLConfig[1];
      int[] configCount = new int[1];
      int[] configAttributes = {
          EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
          EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
          EGL10.EGL_NONE};
      // Only one config is asked for: one that renders ES 2 and supports pbuffer surfaces.
      if (!egl.eglChooseConfig(display, configAttributes, configs, 1, configCount) || configCount[0] == 0
          || configs[0] == null) {
        return 0;
      }
      surface = egl.eglCreatePbufferSurface(display, configs[0],
          new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
      context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT,
          new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
      // glGetIntegerv needs a current context, so each creation step and the bind are checked
      // first.
      if (surface == null || surface == EGL10.EGL_NO_SURFACE || context == null || context == EGL10.EGL_NO_CONTEXT
          || !egl.eglMakeCurrent(display, surface, surface, context)) {
        return 0;
      }
      int[] size = new int[1];
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
      // A negative reading is clamped to 0, the unknown value.
      return Math.max(size[0], 0);
    } catch (RuntimeException | LinkageError e) {
      return 0;
    } finally {
      // Also runs on early returns once a display was obtained. It unbinds, destroys whichever
      // context and surface were created, then terminates the display. Errors are swallowed so
      // that the value chosen in try is still returned.
      try {
        if (display != null && display != EGL10.EGL_NO_DISPLAY) {
          egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
          if (context != null && context != EGL10.EGL_NO_CONTEXT) {
            egl.eglDestroyContext(display, context);
          }
          if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
            egl.eglDestroySurface(display, surface);
          }
          egl.eglTerminate(display);
        }
      } catch (RuntimeException | LinkageError ignored) {
        // nothing more to release
      }
    }
  }
}
