package ly.img.android.sdk.filter;

/*
 * Stand-in for the photo-editor SDK's ImageFilter (the SDK core is not served): only its marker for
 * filter entries that have an intensity is used.
 */
public class ImageFilter {
    /** A filter entry whose intensity can be set. */
    public interface FilterConfigIntensity {
    }
}
