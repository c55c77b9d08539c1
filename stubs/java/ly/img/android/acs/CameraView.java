package ly.img.android.acs;


/*
 * Stand-in for the photo-editor SDK class CameraView (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class CameraView {
    public interface Preview {
    }
}
