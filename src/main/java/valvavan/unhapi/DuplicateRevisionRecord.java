/*
 * Pairs a content hash with a document built from document, revision and branch IDs. The values
 * are given straight to the constructor or parsed from four strings by the static factory, and
 * neither field changes once set.
 */
package valvavan.unhapi;

import com.valvavan.util.Preconditions;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.ContentHash;

public class DuplicateRevisionRecord {

    private final ContentHash contentHash;
    private final UpDocument document;

    public DuplicateRevisionRecord(ContentHash contentHash, UpDocument document) {
        super();
        this.contentHash = contentHash;
        this.document = document;
    }

    public ContentHash getContentHash() {
        return contentHash;
    }

    public UpDocument getDocument() {
        return document;
    }

    /**
     * Checks all four strings for null before any parsing, so a missing argument fails under its
     * own name. The hash is parsed by ContentHash.fromHexString and the three IDs by their
     * fromString parsers into one UpDocument.
     */
    public static DuplicateRevisionRecord fromHexStrings(String contentHashLong, String documentIdHex, String revisionIdHex, String branchIdHex) {
        Preconditions.checkNotNull(contentHashLong, "contentHashLong");
        Preconditions.checkNotNull(documentIdHex, "documentIdHex");
        Preconditions.checkNotNull(revisionIdHex, "revisionIdHex");
        Preconditions.checkNotNull(branchIdHex, "branchIdHex");
        return new DuplicateRevisionRecord(ContentHash.fromHexString(contentHashLong), 
                new UpDocument(DocumentId.fromString(documentIdHex), RevisionId.fromString(revisionIdHex), BranchId.fromString(branchIdHex)));
    }

}
