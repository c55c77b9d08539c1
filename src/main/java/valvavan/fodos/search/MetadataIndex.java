/*
 * String names for metadata index columns and tables, grouped as content, date parts, location and
 * music fields.
 */
package valvavan.fodos.search;

/**
 * A class representing standard metadata index columns.
 *
 * @deprecated Use MetadataKey explicitly for column names.
 */
@Deprecated
public final class MetadataIndex
{

	/**
	 * These are compile-time String constants, so Java copies their values into calling classes; a
	 * changed value reaches a caller only after that caller is recompiled.
	 */
	public static final String UTI_GROUP = "uti_group";
	public static final String CONTENT_TYPE = "_content_type";
	public static final String FS_HINT_PAYLOAD_SIZE = "_fs_hint_payload_size";

	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "day";
	public static final String TIMESTAMP = "timestamp";
	public static final String DISPLAY_TIME_COMPONENTS = "display_time_components";

	public static final String LATITUDE = "_latitude";
	public static final String LONGITUDE = "_longitude";
	public static final String COUNTRY = "_country";
	public static final String STATE_OR_PROVINCE = "_state_or_province";
	public static final String CITY = "_city";

	public static final String MUSIC_TABLE = "music_table";
	public static final String AUTHOR_1 = "author_1";
	/**
	 * Leading underscores are part of the names and must be kept exactly as written; TITLE is
	 * "_title" while AUTHOR_1 is "author_1".
	 */
	public static final String TITLE = "_title";
	public static final String GENRE = "_genre";
	public static final String ALBUM = "_album";
	public static final String AUDIO_TRACK_NUMBER = "_audio_track_number";
	public static final String DURATION_SECONDS = "_duration_seconds";
	public static final String IS_COMPILATION = "_is_compilation";
	public static final String ALBUM_ARTIST = "_album_artist";

	public static final String GEOCODE_TABLE = "geocode_table";

  public static final String NONE = "_none";
}
