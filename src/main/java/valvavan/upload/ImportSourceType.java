package valvavan.upload;

/**
 * Defines the source from which a document originates.
 */
public enum ImportSourceType {
    /**
     * Unknown import type.
     */
    UNKNOWN(0),
    /**
     * Manually added.
     */
    MANUAL(1),
    /**
     * Imported from Aperture on macOS
     */
    MAC_APERTURE(10),
    /**
     * Imported from iPhoto on macOS
     */
    MAC_IPHOTO(11),
    /**
     * Imported from Photos on macOS
     */
    MAC_PHOTOS(12),
    /**
     * Imported from PhotoBooth on macOS
     */
    MAC_PHOTOBOOTH(13),
    /**
     * Imported from iTunes on macOS
     */
    MAC_ITUNES(14),
    /**
     * Imported from the Camera Roll on iOS
     */
    IOS_CAMERA_ROLL(20),
    /**
     * Imported from the Gallery on Android
     */
    ANDROID_GALLERY(30),
    /**
     * Imported through the web
     */
    WEB(40),


    /**
     * Documents from a hybrid cloud source.
     */
    HYBRID_CLOUD(50);

    /**
     * Numeric code for each constant; codes must stay unique because fromValue returns the first
     * match.
     */
    private final int value;

    private ImportSourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; a code with no constant, such as 2 or 15, gives null rather
     * than an exception.
     */
    public static ImportSourceType fromValue(int value) {
        for (ImportSourceType type : ImportSourceType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
