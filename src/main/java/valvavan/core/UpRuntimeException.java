/*
 * Unchecked counterpart of UpException; it extends RuntimeException, so callers need not declare
 * it.
 */
package valvavan.core;

public class UpRuntimeException extends RuntimeException {

	public UpRuntimeException() {
		super();
	}

	public UpRuntimeException(String message) {
		super(message);
	}

	public UpRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpRuntimeException(Throwable cause) {
		super(cause);
	}

}
