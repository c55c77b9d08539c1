/*
 * Video extractor. fillMetadata adds only the bucket name as source path; parseMediaType passes
 * the file path to VideoMetadataParser to detect the MediaType. One instance, created lazily by
 * the holder class, is returned by getInstance.
 */
package com.valvavan.skydroid.upload.metadata;

import com.drew.imaging.ImageProcessingException;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.Map;

import valvavan.hapi.queries.MetadataKey;

public class VideoMetadataExtractor extends MetadataExtractor<LocalVideoDatabase.VideoMetadataRecord> {

    private static final String TAG = "VideoMetadataExtractor";

    /**
     * A private constructor keeps the holder's INSTANCE the only object of this class.
     */
    private VideoMetadataExtractor() {
    }

    public static VideoMetadataExtractor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected void fillMetadata(LocalVideoDatabase.VideoMetadataRecord record, Map<MetadataKey, Object> metadata) {
        if (record.getBucketName() != null) {
            metadata.put(MetadataKey.SOURCE_PATH, record.getBucketName());
        }
    }

    @Override
    protected MediaType parseMediaType(LocalVideoDatabase.VideoMetadataRecord record) throws ImageProcessingException, IOException {
        String path = record.getFile().getAbsolutePath();
        if (path != null) {
            MediaType mediaType = new VideoMetadataParser(path).detectMediaType();
            UpLog.info(TAG, "detected video type is [" + mediaType + "]");
            return mediaType;
        } else {
            return MediaType.DEFAULT;
        }
    }

    private static class InstanceHolder {
        private static VideoMetadataExtractor INSTANCE = new VideoMetadataExtractor();
    }
}
