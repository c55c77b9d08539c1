package ly.img.android.acs;

/*
 * Stand-in for the photo-editor SDK's CameraView (the SDK core is not served; device part): only its
 * preview callback interface is used.
 */
public class CameraView {
    /** A view that shows the camera preview. */
    public interface Preview {
        void updatePreview();

        void releasePreview();

        void refreshPreview();

        void startCameraPreview();
    }
}
