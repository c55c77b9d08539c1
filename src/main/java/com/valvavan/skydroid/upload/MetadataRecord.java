package com.valvavan.skydroid.upload;

import android.content.ContentUris;
import android.net.Uri;
import android.os.SystemClock;

import com.valvavan.skydroid.upload.provider.MediaContract;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.ContentHash;

/**
 * Mirrors the data we access to represent a local content item (photo or a video).
 */
public abstract class MetadataRecord extends UploadEntry
{
	/**
	 * The record's database ID.
	 */
	private long id;

	/**
	 * The display name for this item. The format is media store dependent. This is <i>not</i> necessarily a valid name
	 * for a file.
	 * @see #getDesiredFilename()
	 */
	private String displayName;

	/**
	 * The desired file name for this record.
	 */
	private String desiredFilename;

	/**
	 * The content's path. This is the same information as obtained through {@link #getFile()} but in the form of a
	 * string. This may be null.
	 */
	private String path;

	/**
	 * The content's file object.
	 */
	private File file;

	/**
	 * The content's creation (or date taken) date/time in milliseconds.
	 */
	private long dateTaken;

	/**
	 * The date the content was last modified in seconds.
	 */
	private long dateModified;

	/**
	 * The records title. This may be null.
	 */
	private String title;

	/**
	 * The mimetype for this record. This may be null.
	 */
	private String mimeType;

	/**
	 * The elapsedRealtime millis of upload start.
	 */
	private long startedAtMillis;

	/**
	 * The time elapsed loading the upload in millis.
	 */
	private long elapsedMillis;

	/**
	 * The record's file size.
	 */
	private long size;

	/**
	 * Whether this record is ignored by us or not.
	 */
	private boolean ignored;

	/**
	 * Hash for this record's file. May be null.
	 */
	private ContentHash contentHash;

	/**
	 * Records are keyed by their upload file, and File equality compares abstract pathnames, so
	 * two records for the same path share a key.
	 */
	@Override
	public Object getIdentityKey() {
		return getUploadFile();
	}

	protected MetadataRecord()
	{
	}

	/**
	 * Returns the DB identifier for this asset record.
	 *
	 * @return DB identifier for this asset record.
	 */
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * Returns a content URI for this record in the uploads content provider.
	 */
	public Uri getContentUri()
	{
		// id is 0 unless setId was called, which yields the uploads URI with /0 appended.
		return ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, id);
	}

	/**
	 * Returns the display name of this record.
	 *
	 * @return Display name of this record.
	 */
	public String getDisplayName()
	{
		return displayName;
	}


	protected void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	/**
	 * Falls back to the file's name, so a record with neither a desired name nor a file throws
	 * NullPointerException.
	 */
	public String getDesiredFilename()
	{
		if (desiredFilename == null)
			return getFile().getName();
		else
			return desiredFilename;
	}


	protected void setDesiredFilename(String desiredFilename)
	{
		this.desiredFilename = desiredFilename;
	}


	/**
	 * Getter for this item's file object. This may be null.
	 *
	 * @return this item's file object or null if not available
	 */
	public File getFile()
	{
		return file;
	}


	protected void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * Getter for file size.
	 * @return File size, if the file associated with this MetadataRecord can be read; -1 otherwise.
	 */
	public long getFileSize(){
		// Reads the length live from disk, unlike getSize, which holds the value captured when the
		// record was built. File.length returns 0 for a file that no longer exists.
		if(file != null)
			return file.length();
		else
			return -1L;
	}

	/**
	 * Returns the content's path. This is the same as {@link #getFile()} {@code .getAbsolutePath()} but the value returned by
	 * this method may be <i>any</i> value and in particular <i>not necessarily</i> the actual file system path.
	 */
	public String getPath()
	{
		return path;
	}


	protected void setPath(String path)
	{
		this.path = path;
	}


	/**
	 * Returns the content's date taken value in milliseconds.
	 */
	public long getDateTaken()
	{
		return dateTaken;
	}


	protected void setDateTaken(long dateTaken)
	{
		this.dateTaken = dateTaken;
	}

	/**
	 * Returns last modified date in seconds.
	 */
	public long getDateModified() {
		return dateModified;
	}

	/**
	 * Returns whether this record was modified after the specified date (milliseconds since Jan. 1, 1970, midnight GMT).
	 *
	 * @param millis  the date in milliseconds since Jan. 1, 1970, midnight GMT
	 */
	public boolean isModifiedBefore(long millis)
	{
		// dateModified is in seconds and millis is in milliseconds. Returns true when the record
		// changed strictly after millis; for example, dateModified 1,700,000 becomes 1,700,000,000
		// ms, which is after 1,699,999,999.
		return TimeUnit.SECONDS.toMillis(dateModified) > millis;
	}

	protected void setDateModified(long dateModified) {
		 this.dateModified = dateModified;
	}

	/**
	 * Returns the record's title. This may be null.
	 */
	public String getTitle()
	{
		return title;
	}


	protected void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Mark the start of this UploadEntry's loading process.
	 */
	public void markStarted() {
		// elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not distort
		// the measurement.
		this.startedAtMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Mark the finish of this UploadEntry loading process.
	 */
	public void markFinished() {
		// Without a prior markStarted, startedAtMillis is 0 and this yields the time since boot.
		this.elapsedMillis = SystemClock.elapsedRealtime() - this.startedAtMillis;
	}

	public long getElapsedMillis() {
		return this.elapsedMillis;
	}

	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder(super.toString());

		str.append(" [");
		str.append(" displayName: '");
		str.append(displayName);
		str.append("' title: '");
		str.append(title);
		str.append("' desired filename: '");
		str.append(desiredFilename);
		str.append("' file: ");
		str.append(file);
		str.append (" date taken: ");
		// dateTaken is in milliseconds, as Date expects.
		str.append(new Date(dateTaken));
		str.append(']');

		return str.toString();
	}

	/**
	 * Get the file's mime type.
	 * @return the file's mime type. May be null.
	 */
	public String getMimeType() {
		return this.mimeType;
	}

	protected void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public File getUploadFile()
	{
		return getFile();
	}

	public ContentHash getContentHash() {
		return contentHash;
	}

	public void setContentHash(ContentHash contentHash) {
		this.contentHash = contentHash;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	public long getSize(){
		return size;
	}

	public void setSize(long fileSize) {
		this.size = fileSize;
	}

	public abstract ActivityContext.FileCategory getFileCategory();


}
