package ly.img.android.sdk.decoder;

/*
 * Stand-in for the photo-editor SDK's ImageFileFormat (the SDK core is not served).
 */
public enum ImageFileFormat {
    JPEG, PNG, WEBP, GIF, UNSUPPORTED;

    public static ImageFileFormat fromMimeType(String mimeType) {
        if (mimeType == null) {
            return UNSUPPORTED;
        }
        switch (mimeType.toLowerCase(java.util.Locale.US)) {
            case "image/jpeg":
            case "image/jpg":
                return JPEG;
            case "image/png":
                return PNG;
            case "image/webp":
                return WEBP;
            case "image/gif":
                return GIF;
            default:
                return UNSUPPORTED;
        }
    }
}
