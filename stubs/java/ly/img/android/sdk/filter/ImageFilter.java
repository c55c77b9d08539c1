package ly.img.android.sdk.filter;


/*
 * Stand-in for the photo-editor SDK class ImageFilter (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class ImageFilter {
    public interface FilterConfigIntensity {
    }
}
