package valvavan.core;

/**
 * Thrown when a native object has a type index that no Java type is mapped to.
 */
public class UnrecognizedTypeException extends UpRuntimeException {

	public UnrecognizedTypeException(String message) {
		super(message);
	}

}
