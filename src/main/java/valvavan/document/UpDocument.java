/*
 * Value type naming one document revision on one branch; the constructor checks each of the three
 * ids for null, and equals, hashCode and toString each use all three.
 */
package valvavan.document;

import com.valvavan.util.Preconditions;

public final class UpDocument {

	private final DocumentId documentId;
	private final RevisionId revisionId;
	private final BranchId branchId;

	/**
	 * Zero marks the hash as not yet computed, so a hash that really comes out as zero is
	 * recomputed on every call, with the same value each time.
	 */
	private int cachedHash = 0;

	public UpDocument(DocumentId id, RevisionId revisionId, BranchId branchId) {
		Preconditions.checkNotNull(id, "documentId");
		Preconditions.checkNotNull(revisionId, "revisionId");
		Preconditions.checkNotNull(branchId, "branchId");

		this.documentId = id;
		this.revisionId = revisionId;
		this.branchId = branchId;
	}

	public DocumentId getDocumentId() {
		return documentId;
	}

	public RevisionId getRevisionId() {
		return revisionId;
	}

	public BranchId getBranchId() {
		return branchId;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = this == other;

		if (!result && (other instanceof UpDocument)) {
			final UpDocument that = (UpDocument)other;

			// Equal only when document, revision and branch ids all match, so one document on two
			// revisions counts as two distinct values.
			result = this.documentId.equals(that.documentId);
			result = result && this.revisionId != null && this.revisionId.equals(that.revisionId);
			result = result && this.branchId != null && this.branchId.equals(that.branchId);
		}

		return result;
	}

	@Override
	public int hashCode() {
		if (cachedHash == 0) {
			// Computes (doc*31 + rev)*31 + branch; for example, id hashes 1, 2 and 3 give
			// (31+2)*31+3 = 1026.
			cachedHash = (this.documentId.hashCode() * 31
					+ (revisionId != null ? revisionId.hashCode() : 0)) * 31
					+ (branchId != null ? branchId.hashCode() : 0);
		}

		return cachedHash;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("UpDocument[");
		result.append("id: ").append(documentId.getHexString());

		if (revisionId != null) {
			result.append(", rev: ").append(revisionId.getHexString());
		}

		if (branchId != null) {
			result.append(", branch: ").append(branchId.getHexString());
		}

		result.append("]");

		return result.toString();
	}
}
