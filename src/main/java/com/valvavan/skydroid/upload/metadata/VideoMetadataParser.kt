/*
 * Flags a video as slow motion by reading its metadata and checking each tag whose name contains
 * "Frame Rate". The first such tag with a numeric description outside the normal band returns
 * SLOW_MOTION. Otherwise the result is DEFAULT.
 */
package com.valvavan.skydroid.upload.metadata

import com.valvavan.util.UpLog

private const val TAG = "VideoMetadataParser"

// Frame rates above MAX_SLOW_MOTION_FPS or below MIN_SLOW_MOTION_FPS mark a slow motion video
private const val MAX_SLOW_MOTION_FPS: Int = 59
private const val MIN_SLOW_MOTION_FPS: Int = 5

internal class VideoMetadataParser(filePath: String) : MetadataParser(filePath) {

    fun detectMediaType(): MediaType {
        UpLog.debug(TAG, "parseMetadata for [$filePath]")

        val metadata = readMetadata()
        metadata.directories.flatMap { it.tags }.forEach { tag ->
            UpLog.debug(TAG, "Directory [${tag.directoryName}], tag [${tag.tagName}] has value [${tag.description}]")
            if (tag.hasTagName()) {
                val name = tag.tagName
                if(name.contains("Frame Rate")) {
                    val value = tag.description
                    // A description that is not a plain number, such as "30 fps", gives null, and
                    // that tag is skipped.
                    val fps = value.toFloatOrNull()
                    UpLog.debug(TAG, "FPS value [$fps]")
                    // Both bounds are exclusive: "120" gives 120 > 59 and returns SLOW_MOTION,
                    // while exactly 59 or 5 passes on.
                    if(fps != null && (fps > MAX_SLOW_MOTION_FPS || fps < MIN_SLOW_MOTION_FPS)) {
                        return MediaType.SLOW_MOTION
                    }
                }
            }
        }

        return MediaType.DEFAULT
    }
}
