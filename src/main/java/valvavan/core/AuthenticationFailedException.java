/*
 * Checked exception for failed authentication. As an UpException it is also an IOException, so
 * callers must catch or declare it.
 */
package valvavan.core;

public class AuthenticationFailedException extends UpException {

	public AuthenticationFailedException() {
		super();
	}

	public AuthenticationFailedException(String message) {
		super(message);
	}

	public AuthenticationFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationFailedException(Throwable cause) {
		super(cause);
	}

}
