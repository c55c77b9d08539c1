package ly.img.android.opengl.canvas;

import android.opengl.GLES20;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import ly.img.android.opengl.GlThreadRunner;

/*
 * Stand-in for the photo-editor SDK's GlObject (the SDK core is not served; GL renderer part, plain
 * stand-in): the base of GL resources. It keeps the live objects so a lost context releases them.
 */
public abstract class GlObject {
    private static final Set<GlObject> liveObjects = Collections.newSetFromMap(new WeakHashMap<GlObject, Boolean>());
    private static GlThreadRunner glThreadRunner;
    private static final int[] viewport = new int[4];

    protected GlObject() {
        synchronized (liveObjects) {
            liveObjects.add(this);
        }
    }

    /** Frees the GL resources of this object; it is made again on next use. */
    protected abstract void onRelease();

    public static void bindGlThreadRunner(GlThreadRunner runner) {
        glThreadRunner = runner;
    }

    public static GlThreadRunner getGlThreadRunner() {
        return glThreadRunner;
    }

    /** Releases every live GL object (the context is gone). */
    public static void releaseGlContext() {
        GlObject[] objects;
        synchronized (liveObjects) {
            objects = liveObjects.toArray(new GlObject[0]);
        }
        for (GlObject object : objects) {
            object.onRelease();
        }
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
        GLES20.glViewport(x, y, width, height);
    }

    public static int[] getViewport() {
        return viewport.clone();
    }

    /** Leaves the current program. */
    public static void unuse() {
        GLES20.glUseProgram(0);
    }
}
