/*
 * Base for the image and video parsers. It holds the file path and reads that file's metadata with
 * the metadata-extractor library, logging how long the read took.
 */
package com.valvavan.skydroid.upload.metadata

import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.Metadata
import com.valvavan.util.UpLog
import java.io.File

private const val TAG = "MetadataParser"

internal open class MetadataParser(
        val filePath: String
) {
    internal fun readMetadata(): Metadata {
        UpLog.debug(TAG, "getMetadata for [$filePath]")

        val now = System.currentTimeMillis()
        // The file is read again on every call, because nothing is cached, so each detectMediaType
        // call parses it anew.
        val metadata = ImageMetadataReader.readMetadata(File(filePath))
        UpLog.info(TAG, "readMetadata is done for [${System.currentTimeMillis() - now}] ms.")

        return metadata
    }
}
