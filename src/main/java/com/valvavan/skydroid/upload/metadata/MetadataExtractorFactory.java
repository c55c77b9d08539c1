/*
 * Picks the shared extractor for a record by its runtime class. Photo records are checked first,
 * then video records, and anything else gets the generic extractor. That includes null, since
 * instanceof is false for null.
 */
package com.valvavan.skydroid.upload.metadata;

import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;

public class MetadataExtractorFactory {

    public static MetadataExtractor createFor(MetadataRecord record) {
        if (record instanceof LocalPhotoDatabase.PhotoMetadataRecord) {
            return PhotoMetadataExtractor.getInstance();
        }

        if (record instanceof LocalVideoDatabase.VideoMetadataRecord) {
            return VideoMetadataExtractor.getInstance();
        }

        return GenericMetadataExtractor.getInstance();
    }

}
