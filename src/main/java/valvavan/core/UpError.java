/*
 * Checked error carrying a domain string, a numeric code, a description and a details map, and
 * constructible from native code. ErrorDomain and MutationErrorCode name known domains and codes,
 * and their matches methods compare exactly against a raw domain string or code.
 */
package valvavan.core;

import com.valvavan.fw.collections.StringValuesMap;
import com.valvavan.util.NativeCallback;

public final class UpError extends UpException {

	public enum ErrorDomain {
		APPLICATION("APPLICATION"),
		AUTH("AUTH"),
		DOWNLOADER("DOWNLOADER"),
		DEDUP("DEDUP"),
		HASH(""),
		ID("ID"),
		IO("IO"),
		MUTATIONS("MUTATIONS"),
		QUERIES("QUERIES"),
		SCHEDULER("SCHEDULER"),
		STREAM("STREAM"),
		SYSTEM("SYSTEM"),
		UPLOADER("UPLOADER");

		private String name;

		private ErrorDomain(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Exact, case-sensitive string comparison; a null argument never matches.
		 */
		public boolean matches(String anotherDomain) {
			return name.equals(anotherDomain);
		}
	}

	public enum MutationErrorCode {
		NONE(0),
		OPERATION_FAILED(1),
		INVALID_ARGUMENT(2),
		INTERNAL_ERROR(3),
		NETWORK_ERROR(4),
		ERROR_PAYLOAD(5),
		DUPLICATE(6),
		PAYLOAD_HASH_MISMATCH(7);

		private long errorCode;

		private MutationErrorCode(long errorCode) {
			this.errorCode = errorCode;
		}

		public long getErrorCode() {
			return errorCode;
		}

		/**
		 * Compares against a raw code; for example, a getCode() of 6 matches DUPLICATE.
		 */
		public boolean matches(long anotherErrorCode) {
			return errorCode == anotherErrorCode;
		}
	}

	private final String domain;

	private final long code;

	private final String description;

	private final StringValuesMap details;

	@NativeCallback
	public UpError(String domain, long code, String description, StringValuesMap details) {
		this.domain = domain;
		this.code = code;
		this.description = description;
		// A null details argument becomes an empty map, so getDetails never returns null.
		this.details = details == null ? new StringValuesMap() : details;
	}

	/**
	 * Passes null details to the main constructor, which replaces them with an empty map.
	 */
	public UpError(String domain, long code, String description) {
		this(domain, code, description, null);
	}

	public String getDomain() {
		return domain;
	}

	public long getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public StringValuesMap getDetails() {
		return details;
	}

	@Override
	public String toString() {
		return "UpError: [ domain:" + domain + ", code: " + code + ", description: "
				+ description;
	}
}
