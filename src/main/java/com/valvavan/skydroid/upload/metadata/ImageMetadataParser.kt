/*
 * Classifies an image file into a MediaType by reading its metadata through the inherited
 * readMetadata and scanning it in two passes. The first pass looks at every tag of every directory
 * for a trailer tag whose description names a burst or focus shot. The second pass walks XMP
 * properties, and the first property that matches returns. Burst detection also writes an album
 * name into the record passed in, so the record can change even when DEFAULT is returned.
 */
package com.valvavan.skydroid.upload.metadata

import com.adobe.xmp.properties.XMPPropertyInfo
import com.drew.metadata.xmp.XmpDirectory
import com.valvavan.skydroid.upload.LocalPhotoDatabase
import com.valvavan.util.UpLog
import java.io.File

private const val TAG = "ImageMetadataParser"

internal class ImageMetadataParser(filePath: String) : MetadataParser(filePath) {

    /**
     * The record is changed in place: either pass may overwrite albumName before a type is chosen,
     * so callers see the new name after this returns.
     */
    fun detectMediaType(record: LocalPhotoDatabase.PhotoMetadataRecord): MediaType {
        UpLog.debug(TAG, "parseMetadata for [$filePath]")

        // Nothing here catches read errors, so a file that cannot be opened or parsed makes this
        // method throw instead of returning DEFAULT.
        val metadata = readMetadata()
        metadata.directories.flatMap { it.tags }.forEach { tag ->
            UpLog.debug(TAG, "Directory [${tag.directoryName}], tag [${tag.tagName}] has value [${tag.description}]")

            val path = tag.tagName
            val value = tag.description
            when {
                // Only the tag name is matched, whatever its directory; a description matching
                // neither word falls through and the scan goes on.
                path.contains("Samsung Trailer") -> {
                    when {
                        value.contains("Burst", ignoreCase = true) -> {
                            // Only the file name without its extension is passed, so for IMG_1.jpg
                            // the recognizer receives IMG_1.
                            val burstId = DateRecognizer.fromFileName(File(filePath).nameWithoutExtension)
                            // When no id can be built from the file name, the album name is left
                            // as it is and the type is still BURST.
                            if (burstId.isPresent) {
                                record.albumName = burstId.get()
                            } else {
                                UpLog.info(TAG, "BurstId could not be created based on filename")
                            }
                            UpLog.info(TAG, "Samsung burstId [${record.albumName}]")
                            return MediaType.BURST
                        }
                        // Burst is tested first, so a description containing both words yields
                        // BURST.
                        value.contains("Focus", ignoreCase = true) -> return MediaType.SELECTIVE_FOCUS
                    }
                }
            }
        }

        // XMP
        UpLog.debug(TAG, "XMP below:")
        // Reached only when the tag pass returned nothing; each XMP directory's properties are
        // visited in iterator order, and the first match decides the type.
        metadata.getDirectoriesOfType(XmpDirectory::class.java)
            .map { it.xmpMeta }
            .map { it.iterator() }
            .forEach { xmpDirIter ->
                while (xmpDirIter.hasNext()) {
                    val xmpProperty = xmpDirIter.next() as XMPPropertyInfo
                    val path = xmpProperty.path
                    val value = xmpProperty.value
                    UpLog.debug(TAG, "[$path] : [${xmpProperty.value}]")

                    when {
                        // Branch order sets priority within one path: GPano wins over GFocus,
                        // which wins over MicroVideoOffset.
                        path != null && path.contains("GPano") -> return MediaType.PHOTO_SPHERE
                        path != null && path.contains("GFocus") -> return MediaType.LENS_BLUR
                        path != null && path.contains("GCamera:MicroVideoOffset") -> return MediaType.MOTION_PHOTO
                        // This branch does not return: the loop continues, so a later property can
                        // still return another type, and if none does, DEFAULT is returned with
                        // the album name already replaced.
                        path != null && (path.contains("Burst ID") || path.contains("BurstID")) -> record.albumName = value
                    }
                    // The same special-type path is tested for burst, then portrait, then
                    // panorama, so a value containing both "burst" and "portrait" yields BURST.
                    if((path != null && (path.contains("Special Type ID") || path.contains("SpecialTypeID")))) {
                        when {
                            value.contains("burst", ignoreCase = true) -> return MediaType.BURST
                        }
                    }
                    if((path != null && (path.contains("Special Type ID") || path.contains("SpecialTypeID")))) {
                        when {
                            value.contains("portrait", ignoreCase = true) -> return MediaType.PORTRAIT_PHOTO
                        }
                    }
                    if((path != null && (path.contains("Special Type ID") || path.contains("SpecialTypeID")))) {
                        when {
                            value.contains("panorama", ignoreCase = true) -> return MediaType.PANORAMA_PHOTO
                        }
                    }
                }
            }
        UpLog.debug(TAG, "XMP is done")

        return MediaType.DEFAULT
    }

}
