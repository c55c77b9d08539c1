package com.valvavan.skydroid.upload.metadata

/**
 * Class for capturing burst photo ID.
 */
data class BurstPhotoId(val value: String)
