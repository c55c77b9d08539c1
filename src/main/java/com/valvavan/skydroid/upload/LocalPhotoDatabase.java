/*
 * Turns rows from the device's external image media store into PhotoMetadataRecord objects, and
 * can also build single records from a plain file or a content URI. The constructor runs
 * scanImages, which queries with PROJECTION and resolves column positions once through
 * getColumnIndices. It then feeds each row through readRecord and hands every non-null result to
 * the inherited addRecord. readRecord is shared with fromUri, so both paths drop rows whose path
 * is null or is not an existing regular file. PhotoMetadataRecord holds image-only fields and
 * reads Exif data from its file on first use, caching both the ExifInterface and the orientation
 * code.
 */
package com.valvavan.skydroid.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.valvavan.skydroid.runtimepermissions.BackgroundPermissionChecker;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;

import valvavan.activityfeed.ActivityContext;

public class LocalPhotoDatabase
extends AbstractLocalContentDatabase<LocalPhotoDatabase.PhotoMetadataRecord>
{

	public static final int VERSION = 2;

	/**
	 * Static log tag for the local photo database.
	 */
	private static final String TAG = LocalPhotoDatabase.class.getSimpleName();

	/**
	 * List of columns we query for local images (mirrors MediaStore.Images.Media.*).
	 */
	private static final String[] PROJECTION = {
			MediaStore.Images.Media._ID,
			OpenableColumns.DISPLAY_NAME,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.TITLE,
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.WIDTH,
			MediaStore.Images.Media.HEIGHT,
			MediaStore.Images.Media.LONGITUDE,
			MediaStore.Images.Media.LATITUDE,
			MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.DATE_MODIFIED
	};

	/**
	 * Positions within PROJECTION, also used to index the array returned by getColumnIndices;
	 * PROJECTION, these constants (with INDEX_DATA below) and the entries of getColumnIndices must
	 * stay in the same order, or readRecord reads the wrong columns.
	 */
	private static final int INDEX_ID              =  0;
	private static final int INDEX_DISPLAY_NAME    =  1;
	private static final int INDEX_DATE_TAKEN      =  3;
	private static final int INDEX_TITLE           =  4;
	private static final int INDEX_BUCKET_NAME     =  5;
	private static final int INDEX_WIDTH           =  6;
	private static final int INDEX_HEIGHT          =  7;
	private static final int INDEX_LONGITUDE       =  8;
	private static final int INDEX_LATITUDE        =  9;
	private static final int INDEX_MIME_TYPE       = 10;
	private static final int INDEX_DATE_MODIFIED   = 11;

	/**
	 * Position of the data (path) column in the projection.
	 */
	private static final int INDEX_DATA            =  2;


	/**
	 * Translates each projection position into the cursor's real column index, so
	 * result[INDEX_DATA] is the cursor column holding the path; getColumnIndexOrThrow throws
	 * IllegalArgumentException when a projected column is absent from the cursor.
	 */
	public static int[] getColumnIndices(Cursor cursor)
	{
		return new int[] {
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_ID]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DISPLAY_NAME]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DATA]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DATE_TAKEN]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_TITLE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_BUCKET_NAME]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_WIDTH]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_HEIGHT]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_LONGITUDE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_LATITUDE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_MIME_TYPE]),
				cursor.getColumnIndexOrThrow(PROJECTION[INDEX_DATE_MODIFIED])
		};
	};


	/**
	 * The scan runs on the calling thread during construction, after super(context) so that
	 * getContext() is available to it.
	 */
	public LocalPhotoDatabase(Context context)
	{
		super(context);

		scanImages();

	}

	/**
	 * Reads the row at the cursor's current position, so the caller must position the cursor
	 * first. It returns null, after logging, when the path is null or names a missing file or a
	 * directory. The size comes from the file on disk, not from the media store.
	 */
	public static PhotoMetadataRecord readRecord(Cursor cursor, int[] columnIndices)
	{
		String displayName = cursor.getString(columnIndices[INDEX_DISPLAY_NAME]);
		String path = cursor.getString(columnIndices[INDEX_DATA]);
		if (path == null || !new File(path).exists() || !new File(path).isFile())
		{
			UpLog.info(TAG, "*********** LocalPhotoDatabase: photo " + displayName + " doesn't exist: " + path);
			return null;
		}
		long dateTaken = cursor.getLong(columnIndices[INDEX_DATE_TAKEN]);
		long id = cursor.getLong(columnIndices[INDEX_ID]);
		long dateModified = cursor.getLong(columnIndices[INDEX_DATE_MODIFIED]);
		String title = cursor.getString(columnIndices[INDEX_TITLE]);

		File photoFile = new File(path);

		PhotoMetadataRecord photo = new PhotoMetadataRecord();
		photo.setId(id);
		photo.setDisplayName(displayName);
		photo.setFile(photoFile);

		photo.setSize(photoFile.length());
		photo.setPath(path);
		photo.setDateTaken(dateTaken);
		photo.setDateModified(dateModified);


		// The optional columns are read inside one try block: if one getter throws, the record is
		// still returned with only the fields set before it, e.g. a failure reading width leaves
		// width, height, location and bucket at their defaults (0, 0.0, null).
		try {
			photo.setMimeType(cursor.getString(columnIndices[INDEX_MIME_TYPE]));
			photo.setWidth(cursor.getInt(columnIndices[INDEX_WIDTH]));
			photo.setHeight(cursor.getInt(columnIndices[INDEX_HEIGHT]));

			photo.setLatitude(cursor.getDouble(columnIndices[INDEX_LATITUDE]));
			photo.setLongitude(cursor.getDouble(columnIndices[INDEX_LONGITUDE]));

			String bucketName = cursor.getString(columnIndices[INDEX_BUCKET_NAME]);
			// normalize the "100MEDIA" bucket name to "Camera"
			if ("100MEDIA".equals(bucketName)) {
				bucketName = "Camera";
			}

			photo.setBucketName(bucketName);

		} catch (Exception e) {
			UpLog.error(TAG, "Error getting extra colums from media provider.", e);
		}
		return photo;
	}

	private void scanImages()
	{
		UpLog.debug(TAG, "scanning images");

		// Without read permission the method returns before querying, so no records are added.
		if (!BackgroundPermissionChecker.checkReadStoragePermissionInBackground(getContext())) return;
		Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
		int[] columnIndices = getColumnIndices(cursor);
		int count = cursor.getCount();

		// Rows are visited by absolute position; rows rejected by readRecord are skipped and the
		// loop goes on.
		for (int i = 0; i < count; i ++) {

			cursor.moveToPosition(i);

			PhotoMetadataRecord photo = readRecord(cursor, columnIndices);
			if (photo == null)
				continue;

			addRecord(photo);

		}

		cursor.close();
		UpLog.debug(TAG, "done scanning");
	}

	/**
	 * Maps an Exif orientation code to a rotation in degrees, grouping each mirrored variant with
	 * a rotation, e.g. ORIENTATION_TRANSPOSE gives 90 like ORIENTATION_ROTATE_90. Unrecognised
	 * codes, including ORIENTATION_UNDEFINED, are logged and yield 0.
	 */
	private static int exifToDegrees(int rotationAngle) {
		int degrees = 0;
		switch (rotationAngle) {

			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				degrees = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				degrees = 270;
				break;
			default:
				UpLog.logInfo(LocalPhotoDatabase.class, "received exif rotationAngle value which is not recognized: " + rotationAngle);
				degrees = 0;
				break;
		}

		return degrees;
	}

	/**
	 * Gives 0 for a null ExifInterface; a missing orientation tag defaults to ORIENTATION_NORMAL
	 * and so also yields 0.
	 */
	private static int getExifRotation(ExifInterface exif) {
		int degrees = 0;
		if (exif != null) {
			int rotationAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			degrees = exifToDegrees(rotationAngle);
		}

		return degrees;
	}

	/**
	 * Builds a record from the file alone, without the media store: id, path, mime type and
	 * dimensions stay unset, the date taken is the file's last-modified time in milliseconds, and
	 * the desired filename is set to the file name.
	 */
	public static PhotoMetadataRecord fromFile(File file) {
		Preconditions.checkNotNull(file);
		Preconditions.checkTrue(file.exists() && file.isFile(), "file shall exist");
		long dateTaken = file.lastModified();
		PhotoMetadataRecord photo = new PhotoMetadataRecord();
		photo.setDisplayName(file.getName());
		photo.setDesiredFilename(photo.getDisplayName());
		photo.setFile(file);
		photo.setSize(file.length());
		photo.setDateTaken(dateTaken);
		return photo;
	}

	/**
	 * Returns null when the query returns no cursor, when it has no rows, or when readRecord
	 * rejects the path; only the first row is read, and the finally block closes the cursor on
	 * each of these paths.
	 */
	public static PhotoMetadataRecord fromUri(Context context, Uri uri) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(uri);
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, LocalPhotoDatabase.PROJECTION, null, null, null);
		try {
			if (cursor == null || !cursor.moveToFirst()) return null;
			int[] columnIndices = LocalPhotoDatabase.getColumnIndices(cursor);
			return LocalPhotoDatabase.readRecord(cursor, columnIndices);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Delegates to the inherited hasColumn with the image projection and the _ID column.
	 */
	public static boolean hasUri(Context context, Uri uri) {
		return hasColumn(context, uri, PROJECTION, MediaStore.Images.Media._ID);
	}


	/**
	 * Image-specific metadata; its setters are public because the static readRecord fills them
	 * from outside the instance.
	 */
	public static final class PhotoMetadataRecord extends MediaMetadataRecord {

		/**
		 * Lazily loaded Exif interface; null until loaded or if loading failed.
		 */
		private ExifInterface exif;

		/**
		 * Width for images.
		 */
		private int width;

		/**
		 * Height for images.
		 */
		private int height;

		/**
		 * Longitude of the image location value.
		 */
		private double longitude;

		/**
		 * Latitude of the image location value.
		 */
		private double latitude;
		/**
		 * Bucket display name from the media store, with "100MEDIA" already replaced by "Camera"
		 * when filled by readRecord.
		 */
		private String bucketName;
		/**
		 * Not filled by readRecord; set only through setAlbumName.
		 */
		private String albumName;

		/**
		 * Pressumed orientation based on the image's Exif data.
		 */
		private int orientation = -1;


		/**
		 * Returns the raw Exif orientation code, not degrees. The -1 sentinel means not yet
		 * computed; once computed the value is cached, including ORIENTATION_UNDEFINED when no
		 * Exif data could be loaded.
		 */
		public int getOrientation() {
			if (orientation < 0) {
				orientation = getExif() != null ? getExif().getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_UNDEFINED;
			}
			return orientation;
		}

		/**
		 * While exif is null, each call retries loading from the file; an IOException is logged
		 * and null is returned.
		 */
		public ExifInterface getExif() {
			if (exif == null) {
				File file = getFile();
				if (file != null) {
					try {
						exif = new ExifInterface(file.getAbsolutePath());
					} catch (IOException e) {
						UpLog.debug(TAG, "caught exception when getting exif for file: " + file, e);
					}
				}
			}
			return exif;
		}

		/**
		 * Returns the image's original width as per the image's metadata.
		 */
		public int getWidth() {
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		/**
		 * Returns the image's original height as per the image's metadata.
		 */
		public int getHeight() {
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Returns the image's longitude as per the image's metadata.
		 */
		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude)
		{
			this.longitude = longitude;
		}

		/**
		 * Returns the image's latitude as per the image's metadata.
		 */
		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude)
		{
			this.latitude = latitude;
		}

		/**
		 * Setter for bucket name (aka folder).
		 * @param name bucket name
		 */
		public void setBucketName(String name) {
			this.bucketName = name;
		}

		public String getBucketName() {
			return bucketName;
		}

		@Override
		public ActivityContext.FileCategory getFileCategory() { return ActivityContext.FileCategory.PHOTO; }

		public void setAlbumName(String albumName) {
			this.albumName = albumName;
		}

		public String getAlbumName() {
			return this.albumName;
		}
	}

}
