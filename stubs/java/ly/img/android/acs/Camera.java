package ly.img.android.acs;

import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;

/*
 * Stand-in for the photo-editor SDK's camera access (the SDK core is not served; device part, plain
 * stand-in): there is no camera here, so no preview size is offered and nothing is streamed.
 */
public class Camera {
    /** A preview size in pixels. */
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static Camera instance;
    @Nullable
    private SurfaceTexture previewTexture;
    private boolean previewing = false;

    public static synchronized Camera getInstance() {
        if (instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    @Nullable
    public Size getPreviewSize() {
        return null;
    }

    public void setPreviewTexture(@Nullable SurfaceTexture texture) {
        this.previewTexture = texture;
    }

    public void startPreview() {
        previewing = true;
    }

    public boolean isPreviewing() {
        return previewing;
    }
}
