/*
 * Holds candidate groups of uploads, keyed by burst id. addPhoto creates a group the first time
 * its id is seen, and adding a photo also writes that id into the upload's burstId. Removing or
 * reading an unknown id does nothing or gives null or 0.
 */
package com.valvavan.skydroid.upload.metadata

import com.valvavan.skydroid.upload.provider.UploadInfo

/**
 * Class for keeping candidate compound photos.
 */
class CompoundPhotos internal constructor() {
    private val photosByBurst: HashMap<BurstPhotoId, CompoundPhoto> = HashMap()

    fun addPhoto(burstId: BurstPhotoId, photo: UploadInfo) {
        val existing: CompoundPhoto? = photosByBurst[burstId]
        if (existing != null) {
            existing.addPhoto(photo)
        } else {
            val compoundPhoto = CompoundPhoto(burstId)
            compoundPhoto.addPhoto(photo)
            photosByBurst[burstId] = compoundPhoto
        }
    }

    fun removeBurst(burstId: BurstPhotoId) {
        photosByBurst.remove(burstId)
    }

    fun getBurst(burstId: BurstPhotoId): CompoundPhoto? {
        return photosByBurst[burstId]
    }

    fun containsBurst(burstId: BurstPhotoId): Boolean {
        return photosByBurst.containsKey(burstId)
    }

    /**
     * Returns 0 for an id with no group, which lets callers treat a missing group like an empty
     * one.
     */
    fun getPhotoCount(burstId: BurstPhotoId): Int {
        return if (photosByBurst.containsKey(burstId)) {
            photosByBurst[burstId]!!.getPhotoCount()
        } else 0
    }
}
