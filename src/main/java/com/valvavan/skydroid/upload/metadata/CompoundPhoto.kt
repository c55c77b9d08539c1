package com.valvavan.skydroid.upload.metadata

import com.valvavan.skydroid.upload.provider.UploadInfo

/**
 * Class for capturing candidate burst information.
 */
data class CompoundPhoto(private val burstId: BurstPhotoId) {
    private val photos: ArrayList<UploadInfo> = ArrayList<UploadInfo>()

    fun getPhotoCount(): Int = photos.size

    /**
     * BURST unless some upload has another recognized type (DEFAULT, or none, does not count). In
     * that case the last such type in insertion order wins, e.g. [BURST, PORTRAIT_PHOTO, BURST]
     * gives PORTRAIT_PHOTO, and [DEFAULT, DEFAULT] gives BURST.
     */
    val mediaType: MediaType
        get() {
            var mediaType = MediaType.BURST
            for (p in photos) {
                if (p.mediaType != null && p.mediaType != MediaType.BURST && p.mediaType != MediaType.DEFAULT) {
                    mediaType = p.mediaType
                }
            }
            return mediaType
        }

    /**
     * Also stamps this group's id onto the upload.
     */
    fun addPhoto(photo: UploadInfo) {
        photos.add(photo)
        photo.burstId = burstId.value
    }

    fun getPhoto(index: Int): UploadInfo {
        return photos[index]
    }

    fun applyMediaType(type: MediaType) {
        for (p in photos) {
            p.setMediaTypeName(type.value)
            // reset the burst_tag so that we don't treat this as a burst photo
            if (type != MediaType.BURST && type != MediaType.PORTRAIT_PHOTO) {
                p.burstId = null
            }
        }
    }
}
