package com.valvavan.skydroid.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;

import valvavan.activityfeed.ActivityContext;

/**
 * Same scan-on-construction pattern as the photo database, over MediaStore video rows.
 */
public class LocalVideoDatabase extends AbstractLocalContentDatabase<LocalVideoDatabase.VideoMetadataRecord>
{

	/**
	 * Static log tag for the local video database.
	 */
	private static final String TAG = LocalVideoDatabase.class.getSimpleName();

	/**
	 * List of columns we query for local videos (mirrors MediaStore.Video.Media.*).
	 */
	public static final String[] PROJECTION = {
			MediaStore.Video.Media._ID,
			OpenableColumns.DISPLAY_NAME,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DATE_TAKEN,
			MediaStore.Video.Media.TITLE,
			MediaStore.Video.Media.DURATION,
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE,
			MediaStore.Video.Media.MIME_TYPE,
			MediaStore.Video.Media.RESOLUTION,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME
	};

	/**
	 * Positions of the columns in the projection.
	 */
	private static final int INDEX_ID           =  0;
	private static final int INDEX_DISPLAY_NAME =  1;
	private static final int INDEX_DATA         =  2;
	private static final int INDEX_DATE_TAKEN   =  3;
	private static final int INDEX_TITLE        =  4;
	private static final int INDEX_DURATION     =  5;
	private static final int INDEX_LATITUDE     =  6;
	private static final int INDEX_LONGITUDE    =  7;
	private static final int INDEX_MIME_TYPE    =  8;
	private static final int INDEX_RESOLUTION   =  9;
	private static final int INDEX_BUCKET_NAME  = 10;

	/**
	 * Same mapping as in the photo database; throws IllegalArgumentException when a projected
	 * column is missing.
	 */
	public static int[] getColumnIndices(Cursor cursor)
	{
		return new int[] {
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_ID]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DISPLAY_NAME]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DATA]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DATE_TAKEN]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_TITLE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DURATION]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_LATITUDE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_LONGITUDE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_MIME_TYPE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_RESOLUTION]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_BUCKET_NAME])
		};
	}

	public LocalVideoDatabase(Context context)
	{
		super(context);
		// Runs synchronously in the constructor, so the records exist once it returns.
		scanVideos();
	}


	/**
	 * Returns null when the path is absent or not an existing regular file. Nullable columns are
	 * checked first so the record defaults survive: duration 0, location NaN, and resolution null
	 * with width and height -1.
	 */
	public static VideoMetadataRecord readRecord(Cursor cursor, int[] columnIndices)
	{
		String displayName = cursor.getString(columnIndices[INDEX_DISPLAY_NAME]);
		String path = cursor.getString(columnIndices[INDEX_DATA]);
		if (path == null || !new File(path).exists() || !new File(path).isFile())
		{
			UpLog.logDebug("*********** LocalVideoDatabase: video " + displayName + " doesn't exist: " + path);
			return null;
		}
		long dateTaken = cursor.getLong(columnIndices[INDEX_DATE_TAKEN]);
		long id = cursor.getLong(columnIndices[INDEX_ID]);

		VideoMetadataRecord video = new VideoMetadataRecord();
		video.setId(id);
		video.setDisplayName(displayName);
		File file = new File(path);
		video.setFile(file);
		video.setSize(file.length());
		video.setPath(path);
		video.setDateTaken(dateTaken);

		if (!cursor.isNull(columnIndices[INDEX_DURATION])) {
			video.setDuration(cursor.getInt(columnIndices[INDEX_DURATION]));
		}

		// Location is set only when both coordinates are present, keeping hasLocation consistent.
		if (!cursor.isNull(columnIndices[INDEX_LATITUDE]) && !cursor.isNull(columnIndices[INDEX_LONGITUDE])) {
			double videoLatitude = cursor.getDouble(columnIndices[INDEX_LATITUDE]);
			double videoLongitude = cursor.getDouble(columnIndices[INDEX_LONGITUDE]);
			video.setLatitude(videoLatitude);
			video.setLongitude(videoLongitude);
		}

		if (!cursor.isNull(columnIndices[INDEX_RESOLUTION])) {
			String resolution = cursor.getString(columnIndices[INDEX_RESOLUTION]);
			video.setResolution(resolution);
		}

		if (!cursor.isNull(columnIndices[INDEX_MIME_TYPE])) {
			String mimeType = cursor.getString(columnIndices[INDEX_MIME_TYPE]);
			video.setMimeType(mimeType);
		}

		String bucketName = cursor.getString(columnIndices[INDEX_BUCKET_NAME]);
		// Same "100MEDIA" to "Camera" normalization as for photos.
		if ("100MEDIA".equals(bucketName)) {
			bucketName = "Camera";
		}

		video.setBucketName(bucketName);

		return video;
	}

	public static boolean hasUri(Context context, Uri uri) {
		return hasColumn(context, uri, PROJECTION, MediaStore.Video.Media._ID);
	}


	private void scanVideos()
	{
		UpLog.debug(TAG, "scanning video");

		Cursor cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
		int[] columnIndices = getColumnIndices(cursor);
		int count = cursor.getCount();

		// Rows whose file is missing are skipped.
		for (int i = 0; i < count; i ++) {

			cursor.moveToPosition(i);

			VideoMetadataRecord video = readRecord(cursor, columnIndices);
			if (video == null)
				continue;

			addRecord(video);
		}

		cursor.close();

		UpLog.debug(TAG, "done scanning");

	}

	/**
	 * dateTaken is the file's last-modified time in milliseconds; id, path and mime type stay
	 * unset. Throws through Preconditions for a null, missing or non-regular file.
	 */
	public static VideoMetadataRecord fromFile(File file) {
		Preconditions.checkNotNull(file);
		Preconditions.checkTrue(file.exists() && file.isFile(), "file must exist");
		long dateTaken = file.lastModified();
		VideoMetadataRecord video = new VideoMetadataRecord();
		video.setDisplayName(file.getName());
		video.setDesiredFilename(video.getDisplayName());
		video.setFile(file);
		video.setSize(file.length());
		video.setDateTaken(dateTaken);
		return video;
	}

	/**
	 * Reads only the first row and returns null when that row's file is missing. The cursor is
	 * closed on every exit.
	 */
	public static VideoMetadataRecord fromUri(Context context, Uri uri) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(uri);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, LocalVideoDatabase.PROJECTION, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			int[] columnIndices = LocalVideoDatabase.getColumnIndices(cursor);
			return LocalVideoDatabase.readRecord(cursor, columnIndices);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static final class VideoMetadataRecord extends MediaMetadataRecord {

		/**
		 * Height for videos. May be negative.
		 */
		private int height = -1;

		/**
		 * Width for videos. May be negative.
		 */
		private int width = -1;

		/**
		 * Resolution value for videos. Value is a dimension string of the form WxH. May be null.
		 */
		private String resolution;

		/**
		 * Duration for videos.
		 */
		private int duration;

		/**
		 * Latitude of the video location value. May be {@link Double#NaN}.
		 */
		private double latitude = Double.NaN;

		/**
		 * Longitude of the video location value. May be {@link Double#NaN}.
		 */
		private double longitude = Double.NaN;

		/**
		 * bucket name
		 */
		private String bucketName;


		/**
		 * Returns the video resolution string (as opposed to {@link #getWidth()}/{@link #getHeight()} which are numbers)
		 * which is of the form WxH. The returned value may also be null.
		 */

		public String getResolution()
		{
			return resolution;
		}


		/**
		 * Setting the resolution also derives width and height, but only until the first
		 * successful parse.
		 */
		protected void setResolution(String resolution)
		{
			this.resolution = resolution;
			parseResolution();
		}

		/**
		 * Analyze resolution string and extracts the width and height of a video.
		 */
		private void parseResolution()
		{
			// Once height is non-negative the earlier parse stands, so a later resolution string
			// does not change width or height.
			if (height >= 0 || this.resolution == null) {
				return;
			}

			int idx = this.resolution.indexOf('x');
			// Requires 'x' after at least one character and followed by at least two. Example:
			// "1920x1080" has idx 4 and length 9, giving width 1920 and height 1080; "640x4" fails
			// the check (idx 3 >= 5 - 2) and leaves both at -1.
			if (idx <= 0 || idx>= this.resolution.length() - 2) {
				return;
			}

			String widthStr = this.resolution.substring(0, idx);
			String heightStr = this.resolution.substring(idx + 1);

			try {
				this.height = Integer.parseInt(heightStr);
				this.width = Integer.parseInt(widthStr);
			} catch (NumberFormatException e) {
				final String msg = "caought exception when parsing resolution: " + this.resolution;
				UpLog.logDebug(msg, e);
				// Both are reset so a failed width parse does not leave a height behind.
				this.height = -1;
				this.width = -1;
			}
		}


		/**
		 * Tests whether this video has defined dimensions or not. This depends on the metadata having width/height sizes
		 * available via the resolution field.
		 */
		public boolean hasDimensions()
		{
			// A height of zero counts as no dimensions.
			return height > 0;
		}


		/**
		 * Returns the video's height as per the video's metadata or negative if unknown.
		 */
		public int getHeight()
		{
			return height;
		}


		/**
		 * Returns the video's width as per the video's metadata or negative if unknown.
		 */
		public int getWidth()
		{
			return width;
		}


		/**
		 * Tests whether there is location metadata available for this video.
		 */
		public boolean hasLocation()
		{
			return !Double.isNaN(latitude) && !Double.isNaN(longitude);
		}


		/**
		 * Returns the video's latitude as per the video's metadata or {@link Double#NaN} if unknown.
		 */
		public double getLatitude()
		{
			return latitude;
		}


		protected void setLatitude(double latitude)
		{
			this.latitude = latitude;
		}


		/**
		 * Returns the video's longitude as per the video's metadata or {@link Double#NaN} if unknown.
		 */
		public double getLongitude()
		{
			return longitude;
		}


		protected void setLongitude(double longitude)
		{
			this.longitude = longitude;
		}


		/**
		 * Returns the video's duration. This value is zero if unknown.
		 */
		public int getDuration()
		{
			return duration;
		}


		protected void setDuration(int duration)
		{
			this.duration = duration;
		}

		@Override
		public ActivityContext.FileCategory getFileCategory() { return ActivityContext.FileCategory.VIDEO; }

		void setBucketName(String bucketName) {
			this.bucketName = bucketName;
		}


		public String getBucketName() {
			return bucketName;
		}

	}

}
