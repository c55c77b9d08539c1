package valvavan;

import valvavan.core.AbstractIntegerId;

/**
 * An identifier of a client application instance.
 *
 * <p> An instance id is a (possibly negative) 32-bit number.
 */
public final class InstanceId extends AbstractIntegerId {

    /**
     * Constructors are private; instances come only from fromString or fromInt.
     */
    private InstanceId(int number) {
        super(number);
    }

    private InstanceId(String label) {
        super(label);
    }

    /**
     * Creates an instance id from its string form.
     *
     * @param s the instance id string
     * @return an instance id instance
     */
    public static InstanceId fromString(String s) {
        // Parsing the string is left to AbstractIntegerId.
        return new InstanceId(s);
    }

    /**
     * Creates an instance id from its integer form.
     *
     * @param n the instance id number
     * @return an instance id instance
     */
    public static InstanceId fromInt(int n) {
        return new InstanceId(n);
    }

}
