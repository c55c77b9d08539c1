package valvavan;

import valvavan.core.AbstractIntegerId;

/**
 * An identifier of a client application instance.
 *
 * <p> A client id is a (possibly negative) 32-bit number.
 */
public final class ClientId extends AbstractIntegerId {

    /**
     * Constructors are private; instances come only from fromString or fromInt.
     */
    private ClientId(int number) {
        super(number);
    }

    private ClientId(String label) {
        super(label);
    }

    /**
     * Creates a client id from its string form.
     *
     * @param s the client id string
     * @return a client id instance
     */
    public static ClientId fromString(String s) {
        // Parsing the string is left to AbstractIntegerId.
        return new ClientId(s);
    }

    /**
     * Creates a client id from its integer form.
     *
     * @param n the client id number
     * @return a client id instance
     */
    public static ClientId fromInt(int n) {
        return new ClientId(n);
    }

}
