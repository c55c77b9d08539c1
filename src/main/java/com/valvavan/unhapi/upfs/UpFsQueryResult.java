/*
 * Base for document query result rows: it adds typed getters for filename and size, tests whether
 * a metadata key is a date key, and builds an UpDocument only when the document, revision and
 * branch ids are all present.
 */
package com.valvavan.unhapi.upfs;

import java.util.Date;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.DocumentResult;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;

public abstract class UpFsQueryResult
    implements DocumentResult {

    /**
     * Returned by getDocumentSize when the row has no DOCUMENT_SIZE value.
     */
    public static final int unknownSize = -1;

    public static final boolean isDateKey( MetadataKey key ) {

        // The listed keys are the date keys; any other key returns false, and a null key makes the
        // switch throw NullPointerException.
        switch (key) {
            case DATE_ADDED:
            case DATE_CREATED:
            case DATE_CREATED_EXIF:
            case DATE_MODIFIED:
            case DATE_SAVED:
            case DATE_TAKEN_LOCAL:
            case DATE_TAKEN_UTC:
            case DATE_CLIENT_LOCAL:
                return true;
            default:
                return false;
        }
    }

    public static final void checkDateKey( MetadataKey key ) {

        // Throws IllegalArgumentException that names the key when it is not one of the date keys
        // above.
        if ( ! isDateKey( key )) {
            throw new IllegalArgumentException(
                        "key does not represent date: " + key
                     );
        }

    }

    public final String getFilename() {
        return getString( MetadataKey.FILENAME, null );
    }

    public final int getDocumentSize() {
        return getInt( MetadataKey.DOCUMENT_SIZE, unknownSize );
    }

    @Override
    public abstract Date getDate( MetadataKey key,
                                  Date defaultValue );

    @Override
    public UpDocument getDocument() {
        DocumentId documentId = this.getDocumentId();
        RevisionId revisionId = this.getRevisionId();
        BranchId branchId = this.getBranchId();
        // Returns null if any of the three ids is missing, instead of a partly filled document.
        if ((documentId != null) && (revisionId != null) && (branchId != null)) {
            return new UpDocument(documentId, revisionId, branchId);
        }
        return null;
    }
}
