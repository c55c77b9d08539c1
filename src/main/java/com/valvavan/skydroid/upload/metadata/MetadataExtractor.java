/*
 * Turns an upload record into a server metadata map. collectMetadata adds the shared keys
 * (filename, content type, upload source), makes sure the record has a content hash, and then
 * calls the subclass's fillMetadata. applyMediaType asks the subclass for a MediaType and stores
 * it on the record. Both entry points are final, so subclasses supply only parseMediaType and
 * fillMetadata.
 */
package com.valvavan.skydroid.upload.metadata;

import com.valvavan.fw.util.ContentHasher;
import com.valvavan.skydroid.upload.MediaMetadataRecord;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;

import valvavan.core.UpException;
import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;

public abstract class MetadataExtractor<T extends MetadataRecord> {

    private static final String TAG = "MetadataExtractor";

    public static final String UPLOAD_SOURCE = "Acme Cloud for Android";


    public final void collectMetadata(T record, Map<MetadataKey, Object> metadata)
            throws UpException {

        final String filename = record.getDesiredFilename();
        // FILENAME is left out of the map, not stored as null, when the record has no desired
        // filename.
        if (filename != null) {
            metadata.put(MetadataKey.FILENAME, filename);
        }

        final String mime = resolveContentType(record);
        if (mime != null) {
            metadata.put(MetadataKey.CONTENT_TYPE, mime);
        } else {
            UpLog.warn(TAG, "Could not resolve mime or extension type for " +
                    record.getFile().getName());
        }

        // This runs before fillMetadata, so the record has a hash by the time subclass code runs;
        // the hash itself is not put into the map here.
        ensureContentHash(record);

        metadata.put(MetadataKey.UPLOAD_SOURCE, UPLOAD_SOURCE);

        // Subclass keys are added last, so a subclass that puts FILENAME, CONTENT_TYPE or
        // UPLOAD_SOURCE replaces the shared value.
        fillMetadata(record, metadata);
    }

    public static <T extends MetadataRecord> ContentHash ensureContentHash(T record)
            throws UpException {
        ContentHash contentHash = record.getContentHash();
        // The file is hashed only when the record has no hash yet, and the result is stored on the
        // record, so repeated calls hash once; an IOException is rethrown wrapped in UpException.
        if (contentHash == null) {
            try {
                UpLog.warn(TAG, "**** missing hash for file: " + record.getDesiredFilename());
                contentHash = ContentHasher.hashFile(record.getFile());
                record.setContentHash(contentHash);
            } catch (IOException e) {
                throw new UpException(e);
            }
        }

        return contentHash;
    }

    protected static String resolveContentType(MetadataRecord record) {
        final File file = record.getFile();
        // The record's own MIME type wins when set. Otherwise the type is guessed from the file
        // name: photo.jpg gives image/jpeg, and an unknown extension gives null.
        return (record.getMimeType() != null) ? record.getMimeType() :
                URLConnection.guessContentTypeFromName(file.getName());
    }

    /**
     * Only UpException is logged and swallowed; any other Throwable from parseMediaType reaches
     * the caller. The parsed type is stored only on MediaMetadataRecord instances and is dropped
     * for other records.
     */
    public final void applyMediaType(T record) throws Throwable {
        // set media type
        try {
            MediaType mediaType = parseMediaType(record);
            if (record instanceof MediaMetadataRecord) {
                ((MediaMetadataRecord) record).setMediaType(mediaType);
            }
        } catch (UpException parseError) {
            UpLog.warn(TAG, "not able to parse metadata", parseError);
        }
    }

    protected abstract MediaType parseMediaType(T record) throws Throwable;

    protected abstract void fillMetadata(T record, Map<MetadataKey, Object> metadata);
}
