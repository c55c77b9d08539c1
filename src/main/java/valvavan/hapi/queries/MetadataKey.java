package valvavan.hapi.queries;

/**
 * An enum to be used as set of keys by TypedMaps in search.
 * <p>
 * Each key has a fixed integer value; keyForValue maps a value back to its key.
 */
@SuppressWarnings("ALL")
public enum MetadataKey {
	// VALUES < 500
	// set aside a range 100-200 for search keys we directly set
	// set aside 200-300 for keys that we put into the "non-exif" metadata column families
	// set aside 300-400 for music keys

	/**
	 * <b>This key is reserved for internal use. May not be returned for any fields</b>
	 */
	NONE(0),
	/** View ID of document result */
	VIEW_ID(1),
	/** Document ID of document result  / ignored on internal use*/
	DOC_ID(2),
	/** Branch ID of document result */
	BRANCH_ID(3),
	/** Revision ID of the document result  / ignored on internal use*/
	REV_ID(4),
	/** User ID for indexed user  / ignored on internal use*/
	USER_ID(5),
	/** Filename of the indexed document */
	FILENAME(6),
	/** Content-type of the indexed document */
	CONTENT_TYPE(7),

    // The following keys are older schemes; prefer the Exif Version 2 keys below
    /** Older image height field - use IMAGE_HEIGHT_EXIF if you can*/
    IMAGE_HEIGHT(8),
    /** Older image width field - use IMAGE_WIDTH_EXIF if you can*/
    IMAGE_WIDTH(9),
    /** Older image acquisition make field */
    ACQUISITION_MAKE(10),
    /** Older image acquisition model field */
    ACQUISITION_MODEL(11),
    /** Older image orientation field */
    ORIENTATION_DESCRIPTION(12),
    /** Exif Version field for old-style metadata */
    EXIF_VERSION(13),
    
    // The following keys use the "Exif Version 2" scheme
    /** Image height field */
    IMAGE_HEIGHT_EXIF(15),
    /** Image width field */
    IMAGE_WIDTH_EXIF(16),
    /** Image altitude field */
    GPS_ALTITUDE(17),
    /** Image imaging direction field */
    GPS_IMAGE_DIRECTION(18),
    /** Creation time field (advocated by file system as creation time) */
    DATE_CREATED(19),
    /** Modification time field (advocated by file system as modification time) */
    DATE_MODIFIED(20),
    /** Save time field (advocated by file system as save time) */
    DATE_SAVED(21),
    /** Image latitude field */
    GPS_LATITUDE(22),
    /** Image longitude field */
    GPS_LONGITUDE(23),
    /** TIFF/Exif indicating number of bits per separated pixel component */
    BITS_PER_SAMPLE(24),
    /** TIFF/Exif indicating orientation of image field*/
    ORIENTATION_TIFF(25),
    /** TIFF indicating image length */
    IMAGE_LENGTH_TIFF(26),
    /** TIFF indicating image width */
    IMAGE_WIDTH_TIFF(27),
    /** Equivalent in 35mm film */
    FOCAL_LENGTH(28),
    /** UTC time when the image data was generated according to user */
    DATE_CREATED_EXIF(29),
    /** Light striking the image plane */
    F_STOP_NUMBER(30),
    /** Exposure time, from exif */
    EXPOSURE_TIME(31),

    /*
    * Music metadata
    */
    /** From AudioProperties */
    ALBUM(32),
    AUDIO_ARTIST(33),
    RELEASE_DATE(34),
    AUDIO_TRACK_NUMBER(35),
    DURATION(36),
    GENRE(37),
    COMPOSER(38),

    /** VIDEO FILE METADATA */
    DISPLAY_WIDTH(39), 
    DISPLAY_HEIGHT(40),

    /** OTHER GENERAL METADATA */
    TYPE_CATEGORY(41),  // type category assigned at indexing time
    UI_CATEGORY(42),  // UI category
    INDEX_TIME(43),
    TYPE_PAGE_COUNT(44),
    UPLOAD_SOURCE(45),
    DOCUMENT_SIZE(46),

    /** Reverse geocoding data */
    COUNTRY(47), /* ISO 3166 country code (eg "US") */
    STATE(48), /* comma-separated state (for US) or province */
    CITY(49), /* concatenation of sub-locality and locality (eg "Manhattan, New York") */

    /**
     *  Collects metadata fields not easily shown to consumers such as guids.
     */
    UNCATEGORIZED(50),

    CONTENT_TITLE(51),
    COMPOSITE(52), /* composite key to search by aggregate fields */

    /**
     * Unassigned numbers such as 53 and 55 have no key; keyForValue returns null for them.
     */
    THUMBNAIL_ASPECT_RATIO(54),  // holds (height / width)f

    ACQUISITION_V1(56), /* key that should only be populated with Exif V1 properties */

    /** reverse-geocoded results for GPS_LATITUDE and GPS_LONGITUDE */
    EXTRAPOLATED_GPS_LATITUDE(59),
    EXTRAPOLATED_GPS_LONGITUDE(60),
    EXTRAPOLATED_COUNTRY(61),
    EXTRAPOLATED_STATE(62),
    EXTRAPOLATED_CITY(63),

    /**
     * No key uses the numbers 64 to 99.
     */
    CREATOR_ID(100),

    SORT_CONTENT_TITLE(101),
    /** Time the document was added */
    DATE_ADDED(102),

    FILE_EXTENSION(103),
    UPLOAD_CLIENT(104),
    UPLOAD_INSTALLATION(105),
    // Relative path given by the client
    SOURCE_PATH(106),
    /** All plain text comments a user might have added to a document */
    COMMENTS(107),
    /** Last date on which the document was archived or unarchived */
    DATE_ARCHIVE_TOGGLE(108),
    /** Date which is used to sort by date (using upload timestamp as a fallback) */
    SORT_DATE(109),
    /** Date which should take precedence over all others if available (date is local to shooter) */
    NATURAL_DATE(110),
    /** Date on which the document was uploaded from the client to the server**/
    DATE_UPLOADED(111),
    /** Title used for sorting (downcased and sort-friendly) **/
    SORT_TITLE(112),
    /** contains the version stamp that this document was last processed by */
    @Deprecated EXTRACTOR_VERSION(113),

    /** Extractor version for determining when documents need to be re-extracted */
    EXTRACTOR_VERSION_V2(118),

    /** Geocoder version for determining when documents need to be regeocoded */
    GEOCODER_VERSION(114),

    /**
     * Bitmask of extractor related errors. Because this is a bitmask, the int value must be used to reference
     * the value directly (similar to PreviewKinds).
     */
    EXTRACTOR_ERROR(115),

    /** Geocoder errors */
    GEOCODER_ERROR(116),

    /** the user in the org to whom a document belongs, if it is a shared one (uidStr). */
    DOCUMENT_OWNER_ID(124),

    /**
     * An integer indicating the document's offset from UTC in milliseconds.
     */
    UTC_OFFSET_V2(125),

    /** A long value indicating previews available for that document (see valvavan.hapi.queries.PreviewKind) */
    PREVIEW_KINDS_AVAILABLE(127),

    /** An int indicating fps set by the client preview processor for video transcoding */
    PREVIEW_FRAME_RATE(146),

    /** A boolean indicating whether the processor has planned a document processing task */
    PROCESSING_PLANNED(129),

    /**
     * Numbers need not follow declaration order (146 comes before 129 above, and 118 before 114),
     * so ordinal() never stands in for getValue().
     */
    PARENT_REVISION_ID(130),

    MERGE_BASE_REVISION_ID(131),

    /** Indicates whether the document indexed is the head of a version branch */
    IS_BRANCH_HEAD_V1(132),

    /** Id of the branch that is currently the master branch */
    MASTER_BRANCH_ID(133),

    /** the filename, stripped of the extension component */
    FILENAME_NO_EXTENSION(137),

    SORT_TRACK_NUMBER(138),

    /** hash values */
    CONTENT_HASH_V2(139),

    /** Client-local date used for ordering uploads */
    DATE_CLIENT_LOCAL(147),


    /** NEW EXIF KEYS */

    /** The following values exist as synonyms to original keys, duplicated
     * to prevent against changes in semantics that may confound a live query between clients and the server
     */
    DATE_TAKEN_LOCAL(201),
    DATE_TAKEN_UTC(202),
    ISO_EXIF(203),
    EXPOSURE_COMPENSATION(204),
    FLASH_EXIF(205),
    WHITE_BALANCE(206),
    METERING_MODE(207),
    X_RESOLUTION(208),
    Y_RESOLUTION(209),
    RESOLUTION_UNIT(210),
    COLOR_SPACE(211),
    /** Description field in EXIF_IH */
    IPHOTO_DESCRIPTION(212),
    /** Result from parsing face MWG_RS into list of face objects (are bounding boxes and names) */
    IPHOTO_FACE_LIST(213),
    /** List of albums in XMP metadata (tags) */
    IPHOTO_ALBUMS(214),
    /** Whether the picture is hidden, which it is not explicitly, but is still in MWG_RS */
    IPHOTO_HIDDEN(215),
    /** Rating value listed in XMP metadata (xmp:Rating) */
    IPHOTO_RATING(216),
    /** UUID for the image in the iPhoto Library file */
    IPHOTO_ID(217),
    /** Integer of value
     * -1 - rejected
     * 0 - unflagged
     * 1 - flagged - call a flagged document favorite
     */
    IPHOTO_FLAG(218),
    /** List of keywords extracted from EXIF_IH comment */
    IPHOTO_KEYWORDS(219),
    /** Float value representing aspectRatio of image pixels (pixelWidth/pixelHeight) */
    ASPECT_RATIO(220),
    FRAME_RATE(222),
    DOMINANT_COLOR(232),

	/**
	 * Extra audio metadata, for easier translation to QueryString results
	 */
    /** From AudioProperties */
    SORT_ALBUM(302),
    SORT_ARTIST(304), // this is an album field
    /** From ID3, Vorbis, Locoder */
    ALBUM_ARTIST(305),
    SORT_ALBUM_ARTIST(306),
    SORT_COMPOSER(312),
    AUDIO_SAMPLE_RATE(313),
    BIT_RATE(314),
    CODEC(315),
    AUDIO_CHANNEL_TYPE(316),  //Stereo/mono
    /** From ID3 */
    KEY_DISC_NUMBER_AS_STRING(317),  //should be an Int in LiveMusicItem
    AUDIO_BPM(318),  //there is both AudioProperties.BPM, which is a float, and ID3.BPM, which is an Int
    /** iTunes fields */
    ITUNES_PLAYLISTS(319),
    ITUNES_COMMENTS(320),
    IS_COMPILATION(321),
    ITUNES_RATING(322),
    ITUNES_RATING_COMPUTED(323),
    ITUNES_ALBUM_RATING(324),
    ITUNES_ALBUM_RATING_COMPUTED(325),
    ITUNES_DATE_ADDED(326),
    ITUNES_DISABLED(327),
    ITUNES_EXPLICIT(328),
    ITUNES_PERSISTENT_ID(329),
    ITUNES_PLAY_COUNT(330),
    ITUNES_SKIP_COUNT(331),
    ITUNES_START_TIME(332),
    ITUNES_TRACK_ID(333),
    ITUNES_VOLUME_ADJUSTMENT(334),
    ITUNES_IS_MOVIE(335),
    ITUNES_IS_MUSIC_VIDEO(336),
    ITUNES_IS_PODCAST(337),
    /**  there is both AudioProperties.TRACK_NUMBER, which is an Int (LiveMusicItem), and ID3.TRACK_NUMBER, which is a raw String */
    TRACK_NUMBER_V2_AS_STRING(338),
    TRACK_COUNT(339),
    DISC_COUNT(340),

	// document system keywords
	AUTHOR(401),
    SORT_AUTHOR(402),
    CONTENT_TEXT(403),
    /**
     * This is the highest value, and KEY_ARRAY is sized from it. A key numbered above 404 needs
     * that sizing moved to the new maximum; otherwise class initialisation fails with an index
     * error.
     */
    CONTENT_TEXT_V2(404);


    // =======================================================================

	private final int value;

	/**
	 * Each value must be unique and lie between 0 and 404, the bounds of the KEY_ARRAY reverse
	 * lookup.
	 */
	MetadataKey(int value) {
		this.value = value;
	}

	/**
	 * The decimal number, not the constant name: DOC_ID gives "2".
	 */
	public String getValueAsString() {
		return Integer.toString(value);
	}

	public int getValue() {
		return value;
	}

	// Dynamically build reverse mapping.
	private static final MetadataKey[] KEY_ARRAY;
	static {
		KEY_ARRAY = new MetadataKey[CONTENT_TEXT_V2.value + 1];
		for (MetadataKey val : MetadataKey.values()) {
			// If two keys shared a value, the one declared later would overwrite the earlier here,
			// and keyForValue could never return the earlier key.
			KEY_ARRAY[val.getValue()] = val;
		}
	}

	/**
	 * The inverse of getValue, e.g. keyForValue(2) is DOC_ID. An unassigned number from 0 to 404
	 * yields null; any number outside that range throws ArrayIndexOutOfBoundsException.
	 */
	public static MetadataKey keyForValue(int value) {
		return KEY_ARRAY[value];
	}
}
