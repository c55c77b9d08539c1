/*
 * Lists the media kinds the parsers report, each paired with a string value; fromValue maps such a
 * string back to its constant.
 */
package com.valvavan.skydroid.upload.metadata

enum class MediaType(val value: String) {
    DEFAULT("default_type"),

    PHOTO_SPHERE("photo_sphere"),
    PANORAMA_PHOTO("panorama_photo"),

    // Lens blur photos
    LENS_BLUR("lens_blur"),

    MOTION_PHOTO("motion_photo"),

    BURST("burst_photo"),

    PORTRAIT_PHOTO("portrait_photo"),

    // selective focus
    SELECTIVE_FOCUS("selective_focus_photo"),

    // slow motion video
    SLOW_MOTION("slow_motion_video");

    companion object {
        /**
         * Matching is exact and case-sensitive: "burst_photo" gives BURST, but "Burst_photo" or
         * any unknown string gives DEFAULT rather than an error.
         */
        fun fromValue(value: String): MediaType {
            for (type in values()) {
                if (value == type.value) return type
            }
            return DEFAULT
        }
    }
}
