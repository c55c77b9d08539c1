/*
 * Keeps inserted media rows in memory, one list per table, and answers queries from them so that
 * app code can read images and videos a test has inserted. insert and query both route a URI to a
 * table by its path. Both are synchronized over the shared map and id counter. A row URI returned
 * by insert can be queried back, and delete and update change nothing.
 */
package com.valvavan.skydroid.upload;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media store for tests (Robolectric has none): images and videos inserted by the
 * test, queried by the app through MediaStore's content URIs, whole tables or single rows by id.
 * Selections are not evaluated; projections are, and a query without one gets every column.
 */
public class MediaStoreStandIn extends ContentProvider {

  /** The columns a media store row has (what a query without projection returns). */
  private static final String[] COLUMNS = {
      MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
      MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
      MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
      MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
      MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE,
      MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.RESOLUTION};

  /**
   * Rows per table in insertion order, which is also the order a query returns them; a table
   * exists only after its first insert.
   */
  private final Map<String, List<ContentValues>> tables = new LinkedHashMap<>();
  /**
   * One counter for every table, starting at 1, so no two rows share an id even across images and
   * videos.
   */
  private long nextId = 1;

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * The fragment needs a slash on both sides: /external/images/media/5 goes to images, and a path
   * naming neither goes to files.
   */
  private static String table(Uri uri) {
    String path = uri.getPath();
    return path.contains("/video/") ? "video" : path.contains("/images/") ? "images" : "files";
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    // Works on a copy, and an _ID the caller passed is replaced by the counter's value.
    ContentValues row = new ContentValues(values);
    long id = nextId++;
    row.put(MediaStore.MediaColumns._ID, id);
    tables.computeIfAbsent(table(uri), t -> new ArrayList<>()).add(row);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder) {
    // An unknown table gives an empty cursor with the requested columns rather than null.
    List<ContentValues> rows = tables.containsKey(table(uri)) ? tables.get(table(uri)) : new ArrayList<>();
    String last = uri.getLastPathSegment();
    // A numeric last segment, as in .../images/media/3, selects that one row; anything else means
    // the whole table.
    Long id = last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    String[] columns = projection != null ? projection : COLUMNS;
    MatrixCursor cursor = new MatrixCursor(columns);
    for (ContentValues row : rows) {
      if (id != null && !id.equals(row.getAsLong(MediaStore.MediaColumns._ID))) {
        continue;
      }
      Object[] values = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        // A column this row never received comes back as null.
        values[i] = row.get(columns[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
