/*
 * Groups photos that have no recognized media type into bursts, then settles each group's media
 * type. recognize files every photo under the burst id from its metadata or, failing that, under a
 * date found in its file's text, adding it to the shared CompoundPhotos. resolveBursts then drops
 * groups with fewer than two photos and gives larger groups one common type. The same
 * CompoundPhotos instance is changed in place and returned.
 */
package com.valvavan.skydroid.upload.metadata

import android.content.Context
import com.google.common.collect.Sets
import com.valvavan.skydroid.upload.provider.UploadInfo
import com.valvavan.util.UpLog

private const val LOG_TAG = "BurstPhotoRecognizer"

/**
 * Class for recognizing burst photos. A burst photo can be defined in 2 ways:
 *  - the upload's metadata has a burst id
 *  - a date found in the file's content
 */
internal class BurstPhotoRecognizer(
        private val unknownPhotos: List<UploadInfo>,
        private val compoundPhotos: CompoundPhotos
) {

    /**
     * A photo with neither a metadata burst id nor a date in its content is skipped and left
     * unchanged.
     */
    fun recognize(context: Context): CompoundPhotos {
        val detectedBurstIds = Sets.newHashSet<BurstPhotoId>()

        for (uploadInfo in unknownPhotos) {
            val burstId: String? = uploadInfo.burstId
            if (burstId == null) { // no burst id in the metadata
                val dateBurstId = detectDateBurstId(uploadInfo, context)
                if (dateBurstId != null) { // date found in the file's content
                    val burstPhotoId = BurstPhotoId(dateBurstId)
                    val burstAlreadyExists = compoundPhotos.containsBurst(burstPhotoId)
                    UpLog.debug(LOG_TAG, "burstPhotoId [$burstPhotoId] already in burst [$burstAlreadyExists]")
                    // This is a set, so an id shared by several photos is resolved only once;
                    // containsBurst above only feeds the log.
                    detectedBurstIds.add(burstPhotoId)
                    compoundPhotos.addPhoto(burstPhotoId, uploadInfo)
                }
            } else { // burst id from the metadata
                val burstPhotoId = BurstPhotoId(burstId)
                val burstAlreadyExists = compoundPhotos.containsBurst(burstPhotoId)
                UpLog.debug(LOG_TAG, "burstPhotoId [$burstPhotoId] already in burst [$burstAlreadyExists]")
                detectedBurstIds.add(burstPhotoId)
                compoundPhotos.addPhoto(burstPhotoId, uploadInfo)
            }
        }

        // Resolution runs only after every photo has been added, because a group's size is final
        // only then; the count also includes photos added under the same id before this call.
        resolveBursts(detectedBurstIds)

        return compoundPhotos
    }

    private fun resolveBursts(detectedBurstIds: Set<BurstPhotoId>) {
        for (burstPhotoId in detectedBurstIds) {
            val photoCount = compoundPhotos.getPhotoCount(burstPhotoId)
            when {
                photoCount == 0 -> compoundPhotos.removeBurst(burstPhotoId)
                // A lone photo is not a burst: applying DEFAULT also clears its burstId, and then
                // the group is dropped.
                photoCount == 1 -> { // reset back to photo
                    val compoundPhotoWithSingleUpload = compoundPhotos.getBurst(burstPhotoId)
                    compoundPhotoWithSingleUpload?.applyMediaType(MediaType.DEFAULT)
                    compoundPhotos.removeBurst(burstPhotoId)
                }
                else -> { // burst with multiple upload, correct media type
                    val compoundPhoto = compoundPhotos.getBurst(burstPhotoId)
                    // Uses the group's derived type. For example, three DEFAULT photos all become
                    // BURST, while one PORTRAIT_PHOTO among them makes all three PORTRAIT_PHOTO;
                    // both types keep the burstId.
                    compoundPhoto!!.applyMediaType(compoundPhoto.mediaType)
                }
            }
        }
    }

    private fun detectDateBurstId(uploadInfo: UploadInfo, context: Context): String? {
        // Reads the whole file as text.
        val fileContent = uploadInfo.getFile(context).readText()
        val dateOptional = DateRecognizer.findDate(fileContent)
        return if (dateOptional.isPresent) dateOptional.get() else null
    }
}
