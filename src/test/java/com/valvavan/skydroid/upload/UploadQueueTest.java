/*
 * Drives the upload queue through the singleton managers and the provider's content URI, checking
 * the status column each step leaves in the row. The manager tests insert one file upload and then
 * poll the first row with awaitStatus, because the status is written on another thread. They
 * expect 101 after insert, 301 after a pause, 101 again after a resume, and 604 after a batch
 * cancel. The provider tests write rows directly, through the resolver or, for the upgrade, into a
 * first-version database file before the provider opens it.
 */
package com.valvavan.skydroid.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.upload.manager.BatchUploadManager;
import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.UploadProvider;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload queue: rows in UploadProvider, moved between queued and paused by UpUploadManager. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Application id on every upload here: package name, a dot and the manual type's text;
   * pauseByApplication and resumeByApplication pick rows by it.
   */
  private final String manual = context.getPackageName() + "." + UploadInfo.Type.MANUAL;

  @Test
  public void pauseAndResumeMoveManualUploadsBetweenQueuedAndPaused() throws Exception {
    // FileUploadInfo points at a file on disk, so a real file with content is written first.
    File file = new File(context.getCacheDir(), "note.txt");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("queued".getBytes("UTF-8"));
    }
    UploadInfo info = new FileUploadInfo(file, "note.txt", "note.txt", null, 0, manual, 3,
        UploadInfo.Type.MANUAL.getPriority(), "7", null);
    UpUploadManager.getInstance().insertUploads(context, Lists.newArrayList(info));
    assertEquals(101, awaitStatus(101));

    UpUploadManager.getInstance().pauseByApplication(context, manual);
    assertEquals(301, awaitStatus(301));

    UpUploadManager.getInstance().resumeByApplication(context, manual);
    assertEquals(101, awaitStatus(101));
  }

  @Test
  public void batchManagerPausesResumesAndCancelsManualUploads() throws Exception {
    File file = new File(context.getCacheDir(), "batch.txt");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("batch".getBytes("UTF-8"));
    }
    UploadInfo info = new FileUploadInfo(file, "batch.txt", "batch.txt", null, 0, manual, 3,
        UploadInfo.Type.MANUAL.getPriority(), "8", null);
    UpUploadManager.getInstance().insertUploads(context, Lists.newArrayList(info));
    assertEquals(101, awaitStatus(101));

    // The batch manager takes no context or application id, yet acts on the same manual row.
    BatchUploadManager.getInstance().pauseUploads();
    assertEquals(301, awaitStatus(301));

    BatchUploadManager.getInstance().startUploads();
    assertEquals(101, awaitStatus(101));

    BatchUploadManager.getInstance().cancelUploads();
    assertEquals(604, awaitStatus(604));
  }

  @Test
  public void deletingThroughTheCompletedUriKeepsQueuedUploads() {
    Uri uploads = MediaContract.Uploads.UPLOADS_URI;
    context.getContentResolver().insert(uploads, row("done", 501));
    context.getContentResolver().insert(uploads, row("queued", 101));

    // Only the row with status 501 goes through the completed URI, so one row is deleted and the
    // one with 101 remains.
    assertEquals(1, context.getContentResolver().delete(Uri.withAppendedPath(uploads, "completed"), null, null));
    try (Cursor cursor = context.getContentResolver().query(uploads, null, null, null, null)) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals("queued", cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }
  }

  @Test
  public void newQueueHasTheMediaTypeColumnsOfItsVersion() {
    // The selection names media_type and burst_id, so the query can only succeed if the table has
    // both; a count of 0 shows the new queue starts empty.
    Cursor cursor = context.getContentResolver().query(MediaContract.Uploads.UPLOADS_URI, null,
        "media_type=? OR burst_id=?", new String[] {"burst_photo", "x"}, null);
    assertNotNull(cursor);
    assertEquals(0, cursor.getCount());
    cursor.close();
  }

  @Test
  public void queueStoredByTheFirstVersionIsUpgradedWithItsUploads() {
    SQLiteDatabase stored = context.openOrCreateDatabase(UploadProvider.DATABASE_NAME, Context.MODE_PRIVATE, null);
    // First-version schema, without the media type columns, plus one row that the upgrade has to
    // keep.
    stored.execSQL("CREATE TABLE uploads(_id INTEGER PRIMARY KEY AUTOINCREMENT, media_store_id INTEGER NOT NULL, "
        + "type INTEGER NOT NULL, title TEXT, description TEXT, control INTEGER, status INTEGER, current_bytes INTEGER, "
        + "retry_count INTEGER, last_updated INTEGER, network_flags INTEGER, application_id TEXT NOT NULL)");
    stored.execSQL("INSERT INTO uploads(media_store_id, type, title, description, control, status, current_bytes, "
        + "retry_count, last_updated, network_flags, application_id) VALUES (7, 1, 'IMG_0001', '', 0, 501, 0, 0, 0, 1, 'a')");
    // Setting version 1 and closing leaves a file the provider finds at the older version when it
    // opens the database itself.
    stored.setVersion(1);
    stored.close();

    try (Cursor cursor = context.getContentResolver().query(MediaContract.Uploads.UPLOADS_URI, null,
        "title=?", new String[] {"IMG_0001"}, null)) {
      assertEquals(1, cursor.getCount());
    }
  }

  /**
   * Fills the columns the first version declares NOT NULL, plus title and status, which the delete
   * test checks.
   */
  private ContentValues row(String title, int status) {
    ContentValues values = new ContentValues();
    values.put("media_store_id", 0);
    values.put("type", 0);
    values.put("application_id", manual);
    values.put("title", title);
    values.put("status", status);
    return values;
  }

  /** Status of the only row once it has that status (the manager writes on its own thread). */
  private int awaitStatus(int expected) throws InterruptedException {
    Uri uri = MediaContract.Uploads.UPLOADS_URI;
    int status = -1;
    // Up to 100 polls 50 ms apart, about 5 s, stopping once the first row shows the expected
    // status. The last status read is returned, or -1 if no row was found, so a failing
    // assertEquals shows what the row held.
    for (int i = 0; i < 100 && status != expected; i++) {
      Thread.sleep(50);
      try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
      }
    }
    return status;
  }
}
