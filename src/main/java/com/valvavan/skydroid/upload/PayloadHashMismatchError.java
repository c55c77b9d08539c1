package com.valvavan.skydroid.upload;

/**
 * A mismatch exception specifically between payload data hashcode and contentHash submitted.
 */
public class PayloadHashMismatchError extends Exception {

    /**
     * Constructor.
     *
     * @param cause Cause for the error.
     */
    public PayloadHashMismatchError(Exception cause) {
        // Checked exception that only wraps a cause and carries no message of its own.
        super(cause);
    }
}
