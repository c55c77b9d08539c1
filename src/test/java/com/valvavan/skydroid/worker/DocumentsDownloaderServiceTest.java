/*
 * Checks the downloader service from start to saved file, and the cache purge. The first test runs
 * the service from the intent startDownload recorded and waits for the ResultReceiver on the main
 * looper. It then checks the saved file and the notification's content intent. The second test
 * creates one file under each cache directory's skydroid_file_cache folder and checks that
 * purgeInternalCache removes only the internal one.
 */
package com.valvavan.skydroid.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import com.valvavan.skydroid.data.ContentFixture;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.upload.CloudAccount;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Multi-select download: the selected documents are saved into the Downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsDownloaderServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void selectedDocumentIsSavedToDownloads() throws Exception {
    ContentFixture.signedInAccount();
    File source = new File(app.getCacheDir(), "report.txt");
    try (FileOutputStream out = new FileOutputStream(source)) {
      out.write("quarterly report".getBytes("UTF-8"));
    }
    DocumentItem item = CloudAccount.upload(source);
    // Set by the ResultReceiver, whose callback runs only when the main looper is idled.
    AtomicReference<Bundle> result = new AtomicReference<>();

    DocumentsDownloaderService.startDownload(app, Lists.newArrayList(item), true,
        new ResultReceiver(new Handler(Looper.getMainLooper())) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            result.set(resultData);
          }
        });
    // Robolectric records started services without running them, so the service is built from the
    // recorded intent and started with start id 1.
    Intent start = shadowOf(app).getNextStartedService();
    Robolectric.buildService(DocumentsDownloaderService.class, start).create().startCommand(0, 1);
    // Up to 200 passes of 50 ms, about 10 s, idling the main looper each time so the result can be
    // delivered.
    for (int i = 0; i < 200 && result.get() == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    assertEquals(1, result.get().getInt(DocumentsDownloaderService.EXTRA_SAVED_COUNT));
    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "report.txt");
    assertEquals("quarterly report", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

    // The finished download's notification opens the saved file through the app's FileProvider: a
    // file:// URI in a pending intent throws on Android N and later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The first posted notification is taken to be the finished download's.
    Notification notification = shadowOf(manager).getAllNotifications().get(0);
    Uri opened = shadowOf(notification.contentIntent).getSavedIntent().getData();
    assertEquals("content", opened.getScheme());
    // Reading through the resolver shows the content URI leads to the saved file's bytes.
    try (InputStream in = app.getContentResolver().openInputStream(opened)) {
      assertEquals("quarterly report", new String(IOUtils.toByteArray(in), "UTF-8"));
    }
  }

  @Test
  public void purgingTheInternalCacheKeepsTheExternalDownloads() throws Exception {
    File internal = new File(new File(app.getCacheDir(), "skydroid_file_cache"), "old.txt");
    File external = new File(new File(app.getExternalCacheDir(), "skydroid_file_cache"), "kept.txt");
    // Both calls have to return true, so neither file may exist before the test.
    assertTrue(internal.getParentFile().mkdirs() && internal.createNewFile());
    assertTrue(external.getParentFile().mkdirs() && external.createNewFile());

    PayloadDownloader.purgeInternalCache(app);

    assertFalse(internal.exists());
    assertTrue(external.exists());
  }
}
