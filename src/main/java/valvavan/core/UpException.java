/*
 * Base checked exception for the library. It extends IOException, and its message and cause
 * constructors are called from native code.
 */
package valvavan.core;

import com.valvavan.util.NativeCallback;

import java.io.IOException;

public class UpException extends IOException {

	public UpException() {
		super();
	}

	@NativeCallback
	public UpException(String message) {
		super(message);
	}

	@NativeCallback
	public UpException(String message, Throwable cause) {
		super(message, cause);
	}

	@NativeCallback
	public UpException(Throwable cause) {
		super(cause);
	}

}
