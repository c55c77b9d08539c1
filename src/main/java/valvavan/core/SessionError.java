package valvavan.core;

import com.valvavan.util.NativeCallback;

/**
 * Session failure carrying a domain string and a coded reason. errorCode is never null.
 */
public class SessionError extends UpException {

	private final String domain;

	private final ErrorCode errorCode;

	public SessionError(String domain, ErrorCode errorCode, String message) {
		super(message);

		this.domain = domain;
		// A null code becomes NONE, so getErrorCode and toString never see null.
		this.errorCode = (errorCode == null) ? ErrorCode.NONE : errorCode;
	}

	/**
	 * Called from native code with a raw int. Unknown numbers map to NONE.
	 */
	@NativeCallback
	public SessionError(String domain, int errorCode, String message) {
		this(domain, ErrorCode.fromCode(errorCode), message);
	}

	public String getDomain() {
		return domain;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "SessionError: [ domain:" + domain + ", errorCode: " + errorCode.name()
				+ ", message: " + getMessage();
	}

	/**
	 * Numeric codes shared with native code. Values jump from 22 to 33 and then to 100, so
	 * fromCode looks up by value, never by ordinal.
	 */
	public enum ErrorCode {
		NONE(0),
		/**
		 * Report that the credentials were rejected.
		 */
		CREDENTIALS_REJECTED(1),
		/**
		 * Report that the credentials were malformed.
		 */
		CREDENTIALS_MALFORMED(2),
		/**
		 * Report a timeout.
		 */
		TIMEOUT(3),
		/**
		 * Report that the token could not be parsed.
		 */
		TOKEN_PARSE_FAILURE(4),
		/**
		 * Report that the response from the server could not be parsed.
		 */
		RESPONSE_PARSE_FAILURE(5),
		/**
		 * Report failed server requests.
		 */
		SERVER_HTTP_ERROR(6),
		/**
		 * Report that the version of this client is too old to continue to work.
		 */
		OBSOLETE_CLIENT(7),
		/**
		 * Report that the version of the sdk is too old to continue to work.
		 */
		OBSOLETE_SDK(8),
		/**
		 * Report that the version of the API is too old to continue to work.
		 */
		OBSOLETE_API(9),
		/**
		 * Report an unexpected server response.
		 */
		UNEXPECTED_SERVER_RESPONSE(10),
		/**
		 * Report that the attempt to authenticate was cancelled by the user
		 * during two factor authentication.
		 */
		TWO_FACTOR_USER_CANCELED(11),
		/**
		 * Report that the two factor code format did not match the expected
		 * format.
		 */
		TWO_FACTOR_UNEXPECTED_CODE_FORMAT(12),
		/**
		 * Report that the two factor code was rejected.
		 */
		TWO_FACTOR_CODE_REJECTED(13),
		/**
		 * Report that the two factor code has expired.
		 */
		TWO_FACTOR_CODE_EXPIRED(14),
		/**
		 * Report that the user account was locked during two factor
		 * authentication.
		 */
		TWO_FACTOR_ACCOUNT_LOCKED(15),
		/**
		 * Report that the code to disable two factor authentication was
		 * already used.
		 */
		TWO_FACTOR_DISABLE_CODE_USED(16),
		/**
		 * A backup code was provided but did not match the expected format.
		 */
		TWO_FACTOR_UNEXPECTED_BACKUP_FORMAT(17),
		/**
		 * We do not have a connection to the network.
		 */
		OFFLINE_MODE(18),
		/**
		 * The account needs to be confirmed.
		 */
		ACCOUNT_NOT_CONFIRMED(19),
		/**
		 * Refreshing the token failed.
		 */
		TOKEN_REFRESH_FAILED(20),
		/**
		 * The device has not authorized access to this account.
		 */
		DEVICE_ACCESS_DENIED(21),
		/**
		 * Account already exists.
		 */
		ACCOUNT_ALREADY_EXIST(22),
		/**
		 * The promotion code is invalid.
		 */
		INVALID_PROMOTION_CODE(33),
		/**
		 * The account does not exist.
		 */
		ACCOUNT_DOES_NOT_EXIST(34),
		/**
		 * The account was already confirmed.
		 */
		ACCOUNT_ALREADY_CONFIRMED(35),
		/**
		 * The user must accept the terms of service.
		 */
		USER_MUST_ACCEPT_TOS(36),

		HOME_VIEW_MISSING(100),
		;

		private final int value;

		private ErrorCode(int value) {
			this.value = value;
		}

		private int getValue() {
			return value;
		}

		/**
		 * Linear scan over all values. An unmatched code, e.g. 23, yields NONE rather than an
		 * exception.
		 */
		public static ErrorCode fromCode(int errorCode) {
			ErrorCode result = NONE;
			for (ErrorCode errCode : values()) {
				if (errCode.getValue() == errorCode) {
					result = errCode;
					break;
				}
			}
			return result;
		}
	}

}
