package valvavan.core;

/**
 * The service could not be reached or could not answer, for example when the duplicate check of an
 * upload fails; the cause carries the underlying error.
 */
public class ServiceUnavailableException extends UpException {

	public ServiceUnavailableException(String message) {
		super(message);
	}

	public ServiceUnavailableException(Throwable cause) {
		super(cause);
	}

}
