package com.valvavan.skydroid.upload;

import com.valvavan.skydroid.upload.metadata.MediaType;

/**
 * A media metadata record.
 */
public abstract class MediaMetadataRecord extends MetadataRecord {

	/**
	 * The media type of this record, if known.
	 */
	private MediaType mediaType = MediaType.DEFAULT;

	/**
	 * Set record's media type.
	 * @param mediaType  media type.
	 */
	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Getter for the media type
	 * @return the metadata record's media type
	 */
	public MediaType getMediaType() {
		// A record whose type was never set reports MediaType.DEFAULT.
		return mediaType;
	}

}
