package com.valvavan.skydroid.upload.metadata

import android.content.Context
import android.provider.MediaStore
import android.text.TextUtils
import com.google.common.collect.Lists
import com.valvavan.skydroid.upload.LocalPhotoDatabase
import com.valvavan.skydroid.upload.MediaMetadataRecord
import com.valvavan.skydroid.upload.provider.UploadInfo
import com.valvavan.util.UpLog

private const val LOG_TAG = "DocumentTypeRecognizer"

/**
 * Class for doing the media type detection of uploads that have no media type yet.
 *
 * Photo uploads are grouped into bursts if they are part of a burst,
 * portrait photos are grouped by their burst id.
 */
class DocumentTypeRecognizer(
        private val uploadInfos: List<UploadInfo>,
        private val compoundPhotos: CompoundPhotos
) {

    /**
     * Returns only uploads that had no media type on entry, each with a type name set. Uploads
     * that already had a type are neither changed nor returned. Burst groups go into the shared
     * compoundPhotos.
     */
    fun processDocuments(context: Context): List<UploadInfo> {
        val preparedUploads = Lists.newArrayList<UploadInfo>()

        // photos detected with the default media type, checked for bursts afterwards
        val unknownUploads = Lists.newArrayList<UploadInfo>()

        // detect upload types
        for (uploadInfo in uploadInfos) {
            val mediaType = uploadInfo.mediaType

            UpLog.info(LOG_TAG, "current mediaType for document is [$mediaType]")

            // only uploads without a media type are processed
            if (mediaType == null || TextUtils.isEmpty(mediaType.value)) {
                // media type codes 1 and 3 are photo and video
                val isPhotoOrVideo = (uploadInfo.mediaTypeCode == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        || uploadInfo.mediaTypeCode == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                UpLog.info(LOG_TAG, "document is photo of video [$isPhotoOrVideo")

                // Uploads that are not photo or video, or whose file is missing, get DEFAULT
                // without their metadata being read.
                if (isPhotoOrVideo && uploadInfo.fileExists(context)) {
                    val metadataRecord = uploadInfo.toMetadataRecord(context)
                    val metadataExtractor = MetadataExtractorFactory.createFor(metadataRecord)
                    metadataExtractor.applyMediaType(metadataRecord)

                    if (metadataRecord is MediaMetadataRecord) {
                        val detectedMediaType = metadataRecord.mediaType
                        uploadInfo.setMediaTypeName(detectedMediaType.value)
                        UpLog.debug(LOG_TAG, "detected media type for upload [$uploadInfo] is [$detectedMediaType]")

                        if (metadataRecord is LocalPhotoDatabase.PhotoMetadataRecord) {
                            // The album name serves as the burst id. It is also read later by
                            // BurstPhotoRecognizer, so a DEFAULT photo with an album name joins
                            // that group.
                            uploadInfo.burstId = metadataRecord.albumName

                            // Any other detected type keeps its type name and is not grouped.
                            when (detectedMediaType) {
                                // requires recognition
                                MediaType.DEFAULT -> unknownUploads.add(uploadInfo)
                                // grouped by the burst id from its metadata
                                MediaType.PORTRAIT_PHOTO -> addToBurst(uploadInfo)
                                MediaType.BURST -> {
                                    addToBurst(uploadInfo)
                                }
                                else -> {
                                }
                            }
                        }
                    } else {
                        // A record without media information falls back to DEFAULT.
                        uploadInfo.setMediaTypeName(MediaType.DEFAULT.value)
                    }
                } else {
                    uploadInfo.setMediaTypeName(MediaType.DEFAULT.value)
                }

                preparedUploads.add(uploadInfo)
            }
        }

        // reason about potential burst assets
        runBurstRecognition(unknownUploads, context)

        return preparedUploads
    }

    /**
     * Throws if burstId is null.
     */
    private fun addToBurst(uploadInfo: UploadInfo) {
        compoundPhotos.addPhoto(BurstPhotoId(uploadInfo.burstId!!), uploadInfo)
    }

    /**
     * Runs after the loop, so recognized photos are counted together with groups already filled
     * from metadata. No recognizer is created when the list is empty.
     */
    private fun runBurstRecognition(recognized: List<UploadInfo>, context: Context) {
        if (!recognized.isEmpty()) {
            val burstPhotoRecognizer = BurstPhotoRecognizer(recognized, compoundPhotos)
            burstPhotoRecognizer.recognize(context)
        }
    }
}
