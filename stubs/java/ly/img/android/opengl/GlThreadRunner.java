package ly.img.android.opengl;

/*
 * Stand-in for the photo-editor SDK's GlThreadRunner (the SDK core is not served).
 * Something that runs tasks on its GL thread.
 */
public interface GlThreadRunner {
    void runOnGlThread(Runnable runnable);
}
