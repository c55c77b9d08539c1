/*
 * Looks for a single gallery image that is likely a copy of an edited document. Images added after
 * the edit completed are queried from the media store, newest first. Each image is kept when its
 * date taken, or the time read from its Exif data, equals the document's display date exactly, and
 * its file exists. A result is returned only when exactly one image qualifies.
 */
package com.valvavan.skydroid.edit;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Optional;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Given a document, detect whether it is a potential copy or not.
 */
public class CopyDetector {
    private static final String TAG = "CopyDetector";

    /**
     * Shared parser for the Exif date-time form; its time zone is set to UTC before each parse.
     */
    private static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("y:MM:d H:m:s");

    public Optional<Uri> findMatchingImage(Context context, DocumentItem documentItem, long editCompletedSeconds) {
        UpLog.debug(TAG, "scanning images");
        Uri matchingMedia = null;

        // DATE_ADDED is in seconds, so the threshold is passed in seconds as a string selection
        // argument.
        Cursor imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
            MediaStore.Images.ImageColumns.DATE_ADDED + ">?", new String[]{"" + editCompletedSeconds},
            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        try {
            if (imageCursor != null && imageCursor.getCount() > 0) {
                List<Uri> matchingMediaUris = collectCandidates(documentItem, imageCursor);

                // Zero or several candidates both give an absent result, since the match would be
                // ambiguous.
                if (matchingMediaUris.size() == 1) {
                    // found a matching media
                    matchingMedia = matchingMediaUris.get(0);
                } else {
                    UpLog.info(TAG, "Matching document could not be detected for certain.");
                }
            }
        } finally {
            if (imageCursor != null) {
                // Closed in finally so the cursor is released even if scanning throws.
                imageCursor.close();
            }

        }
        return Optional.fromNullable(matchingMedia);
    }

    /**
     * A candidate file matches when its date taken or the timestamp from the Exif of the image equals the display
     * date of the document, and the file exists.
     */
    private List<Uri> collectCandidates(DocumentItem item, Cursor cursor) {
        List<Uri> matchingMedia;
        int count = cursor.getCount();
        UpLog.debug(TAG, " scanning count : " + count);
        matchingMedia = new ArrayList<Uri>(count);
        // Every row is scanned; each one needs an Exif read, so cost grows with the number of
        // recently added images.
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            long dateTakenInMillis = cursor.getLong(
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN));
            String displayName = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
            String title = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long exifTimeInMillis = readExifTime(path);
            // Exact millisecond equality. An image whose Exif could not be read has -1 here, so
            // only its date taken can match.
            boolean datesMatch = dateTakenInMillis == item.getDateForDisplay().getTime()
                || exifTimeInMillis == item.getDateForDisplay().getTime();
            if (datesMatch) {
                // check that the file is accessible
                File file = new File(path);
                // Files that are missing or not regular files are dropped even when dates match.
                if (file.exists() && file.isFile()) {
                    matchingMedia.add(Uri.fromFile(file));
                }
            }

            UpLog.debug(TAG, " matching name : " + displayName + " title : " + title + " date_taken : " + new Date(
                dateTakenInMillis) + " path : " + path);
        }
        return matchingMedia;
    }

    /**
     * Constructs a {@link Date} based on date and time {@link ExifInterface#TAG_DATETIME} <br> and sub second time
     * {@link ExifInterface#TAG_SUBSEC_TIME}.
     *
     * @return The timestamp in millis or -1 if none could be determined
     */
    private long readExifTime(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            Date takenDate = null;
            // Exif TAG_DATETIME is parsed as UTC
            String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                // The Exif time carries no zone, so it is parsed as UTC before comparing with the
                // document's timestamp.
                EXIF_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                long millis = EXIF_DATE_FORMAT.parse(dateTime).getTime();
                String subMillis = exifInterface.getAttribute(ExifInterface.TAG_SUBSEC_TIME);
                try {
                    if (subMillis != null) {
                        long sub = Long.valueOf(subMillis);
                        // Long sub-second values are cut down to at most four digits by dropping
                        // trailing digits. For example, "123456" becomes 12345, then 1234, then
                        // 123 ms.
                        while (sub > 1000) {
                            sub /= 10;
                        }
                        millis += sub;
                    }
                } catch (NumberFormatException e) {
                    UpLog.warn(TAG, "Exception retrieving sub second time from exif: ", e);
                }
                takenDate = new Date(millis);

            }
            if (takenDate != null) {
                return takenDate.getTime();
            }
        } catch (IOException | ParseException e) {
            UpLog.warn(TAG, "Exception when parsing exif dateTime: ", e);
        }
        // Returned when the date tag is absent, or when reading or parsing fails.
        return -1;
    }
}
