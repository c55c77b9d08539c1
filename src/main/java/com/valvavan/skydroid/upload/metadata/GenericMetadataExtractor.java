/*
 * Fallback extractor for records that are neither photos nor videos: it adds no keys of its own
 * and always reports MediaType.DEFAULT.
 */
package com.valvavan.skydroid.upload.metadata;

import com.valvavan.skydroid.upload.MetadataRecord;

import java.util.Map;

public class GenericMetadataExtractor extends MetadataExtractor {

    public static GenericMetadataExtractor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected MediaType parseMediaType(MetadataRecord record) {
        return MediaType.DEFAULT;
    }

    // do nothing for most general types
    @Override
    protected void fillMetadata(MetadataRecord record, Map metadata) {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM creates INSTANCE once
     * and lazily, without locking.
     */
    private static class InstanceHolder {
        private static GenericMetadataExtractor INSTANCE = new GenericMetadataExtractor();
    }
}
