package valvavan.query;

import java.util.ArrayList;

public class QueryUtils {
    public static ArrayList facetsMatching(String text) {
        final Object obj = nGetFacetsMatchingSearchString(text);
        // Returns null when native code yields anything other than an ArrayList.
        if (obj instanceof ArrayList) {
            return (ArrayList) obj;
        }
        return null;
    }

    /**
     * Read once when the class initializes. The native library must already be loaded, or
     * initialization fails with an UnsatisfiedLinkError.
     */
    private static final String panoramaFacetName = nGetPanoramaFacetName();

    /**
     * Returns the valvavan type for the given MIME type.
     *
     * @param mimeType A MIME type string
     * @return A matching valvavan type
     */
    public static String getTypeForMimeType(final String mimeType) {
        return nGetValvavanTypeForMimeType(mimeType);
    }

    /**
     * Gets the panorama facet name.
     *
     * @return The panorama facet name
     */
    public static String getPanoramaFacetName() {
        return panoramaFacetName;
    }

    private static native Object nGetFacetsMatchingSearchString(String text);

    private static native String nGetValvavanTypeForMimeType(String mimeType);

    private static native String nGetPanoramaFacetName();
}
