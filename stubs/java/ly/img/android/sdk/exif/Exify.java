package ly.img.android.sdk.exif;

import android.media.ExifInterface;

/*
 * Stand-in for the photo-editor SDK's Exify (the SDK core is not served): the EXIF tags it writes.
 */
public class Exify {
    /** EXIF tags by their attribute name. */
    public enum TAG {
        ORIENTATION(ExifInterface.TAG_ORIENTATION);

        private final String attribute;

        TAG(String attribute) {
            this.attribute = attribute;
        }

        public String getAttribute() {
            return attribute;
        }
    }
}
