/*
 * Photo extractor. fillMetadata adds the pixel width and height read through BitmapHelper and the
 * bucket name as source path. parseMediaType passes the file path to ImageMetadataParser to detect
 * the MediaType. One instance, created lazily by the holder class, is returned by getInstance.
 */
package com.valvavan.skydroid.upload.metadata;

import android.graphics.Point;

import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.util.BitmapHelper;
import com.valvavan.util.UpLog;

import java.util.Map;

import valvavan.hapi.queries.MetadataKey;

public class PhotoMetadataExtractor extends MetadataExtractor<LocalPhotoDatabase.PhotoMetadataRecord> {

    private static final String TAG = "PhotoMetadataExtractor";

    /**
     * A private constructor keeps the holder's INSTANCE the only object of this class.
     */
    private PhotoMetadataExtractor() {
    }

    public static PhotoMetadataExtractor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected void fillMetadata(LocalPhotoDatabase.PhotoMetadataRecord record, Map<MetadataKey, Object> metadata) {
        Point size = BitmapHelper.getImageSize(record.getFile());
        // Both dimensions are added only when both are positive, so a size with a zero or negative
        // side leaves both keys out rather than writing just one of them.
        if (size.x > 0 && size.y > 0) {
            // Put image dimensions
            metadata.put(MetadataKey.IMAGE_WIDTH, size.x);
            metadata.put(MetadataKey.IMAGE_HEIGHT, size.y);
        }

        // SOURCE_PATH is omitted, not stored as null, when the record has no bucket name.
        if (record.getBucketName() != null) {
            metadata.put(MetadataKey.SOURCE_PATH, record.getBucketName());
        }
    }

    @Override
    protected MediaType parseMediaType(LocalPhotoDatabase.PhotoMetadataRecord record) throws Throwable {
        String path = record.getFile().getAbsolutePath();
        if (path != null) {
            MediaType mediaType = new ImageMetadataParser(path).detectMediaType(record);
            UpLog.info(TAG, "detected photo type is [" + mediaType + "]");
            return mediaType;
        } else {
            return MediaType.DEFAULT;
        }
    }

    private static class InstanceHolder {
        private static PhotoMetadataExtractor INSTANCE = new PhotoMetadataExtractor();
    }
}
