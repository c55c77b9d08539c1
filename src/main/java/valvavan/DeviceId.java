package valvavan;

import valvavan.core.AbstractLargeId;

/**
 * An identifier of a specific device.
 */
public final class DeviceId extends AbstractLargeId {

    /**
     * Constructors are private; instances come only from fromString or fromBytes.
     */
    private DeviceId(byte[] bytes, boolean uniquenessGuaranteed) {
        super(bytes, uniquenessGuaranteed);
    }

    /**
     * Decoding the string is left to AbstractLargeId.
     */
    private DeviceId(String urlSafeBase64Encoded) {
        super(urlSafeBase64Encoded);
    }

    /**
     * Creates a device id from its string form.
     *
     * @param s the device id string
     * @return a device id instance
     */
    public static DeviceId fromString(String s) {
        return new DeviceId(s);
    }

    /**
     * Creates a device id from its byte array form.
     *
     * @param bytes the device id byte array
     * @param uniquenessGuaranteed whether or not uniqueness is guaranteed
     * @return a device id instance
     */
    public static DeviceId fromBytes(byte[] bytes, boolean uniquenessGuaranteed) {
        // The uniqueness flag passes unchanged to AbstractLargeId.
        return new DeviceId(bytes, uniquenessGuaranteed);
    }

}
