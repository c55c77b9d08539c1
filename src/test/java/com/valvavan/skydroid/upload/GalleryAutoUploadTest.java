package com.valvavan.skydroid.upload;

import static org.junit.Assert.assertEquals;
import com.valvavan.skydroid.data.ContentFixture;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.provider.MediaContract;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import valvavan.activityfeed.ActivityQuery;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.activityfeed.ActivityType;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;

/**
 * Auto-upload: a photo put in the media store is found by the scan the auto-upload setting starts,
 * queued, uploaded by UploadService and lands in the home view and the feed; the same content
 * under another name is recognized as a duplicate and not uploaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryAutoUploadTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver when the main looper is idled; awaitCompletedBroadcasts reads only its
   * size.
   */
  private final List<Intent> completed = new CopyOnWriteArrayList<>();
  private ServiceController<UploadService> uploadService;

  @Before
  public void setUp() throws Exception {
    // Registered under MediaStore.AUTHORITY so both the app's media queries and this test's
    // inserts go to MediaStoreStandIn.
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Code that reads the active network sees a connected Wi-Fi link.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        completed.add(intent);
      }
    }, new android.content.IntentFilter(UploadService.ACTION_UPLOAD_COMPLETED));
    // Signed in last, after the provider, network and receiver are in place.
    ContentFixture.signedInAccount();
  }

  @Test
  public void scannedPhotoIsUploadedOnceAndItsDuplicateIsNot() throws Exception {
    File photo = photo("IMG_0001.jpg", 0x3366cc);
    addToMediaStore(photo);

    SkydroidSettings.getInstance().setAutoUploadPhotosEnabled(true);
    assertEquals(501, runUploadsUntilStatus(photo.getName()));
    assertEquals(1, awaitCompletedBroadcasts(1));
    assertEquals(1, homeViewDocumentsNamed(photo.getName()));
    assertTrue(feedHasUpload());

    File copy = new File(photo.getParentFile(), "IMG_0002.jpg");
    // Byte-identical content under a new name, the case the duplicate check has to catch.
    Files.copy(photo.toPath(), copy.toPath());
    addToMediaStore(copy);
    // Auto-upload is already on, so the queue is refreshed by hand to pick up the new media row.
    com.valvavan.skydroid.upload.manager.UploadSettingsChangedManager.refreshUploads();
    assertEquals(550, runUploadsUntilStatus(copy.getName()));
    assertEquals(0, homeViewDocumentsNamed(copy.getName()));
    // Waiting for a second broadcast times out at one: the skipped copy sends none.
    assertEquals(1, awaitCompletedBroadcasts(2));
  }

  @Test
  public void scannedPhotoWithAHashInItsNameIsUploaded() throws Exception {
    // A '#' also marks a URI fragment; this checks such a name still uploads and keeps its full
    // name.
    File photo = photo("Party #3.jpg", 0x66cc33);
    addToMediaStore(photo);

    SkydroidSettings.getInstance().setAutoUploadPhotosEnabled(true);
    assertEquals(501, runUploadsUntilStatus(photo.getName()));
    assertEquals(1, homeViewDocumentsNamed(photo.getName()));
  }

  private File photo(String name, int rgb) throws Exception {
    File dir = new File(app.getExternalFilesDir(null), "DCIM/Camera");
    dir.mkdirs();
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    // One pixel set to the given colour, so each test's photo differs in content from the other's.
    image.setRGB(3, 3, rgb);
    File file = new File(dir, name);
    ImageIO.write(image, "jpg", file);
    return file;
  }

  private void addToMediaStore(File file) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
    // The title drops the extension, e.g. "IMG_0001.jpg" becomes "IMG_0001".
    values.put(MediaStore.Images.Media.TITLE, file.getName().replace(".jpg", ""));
    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
    values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
    // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the division by 1000.
    values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
    values.put(MediaStore.Images.Media.WIDTH, 16);
    values.put(MediaStore.Images.Media.HEIGHT, 16);
    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  /**
   * Does what the system does for the app: runs the main looper and hands each UploadService start
   * the app asks for to the one running service, until the queue row of the file reaches a final
   * status.
   */
  private int runUploadsUntilStatus(String title) throws Exception {
    int status = -1;
    // Stops at the first 501 or 550, or after 300 rounds of about 100 ms; otherwise the last
    // status read is returned, -1 if no row appeared.
    for (int i = 0; i < 300 && status != 501 && status != 550; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      uploadService = CloudAccount.deliverUploadServiceStarts(uploadService);
      Thread.sleep(100);
      status = statusOf(title);
    }
    // One more idle so main-looper work posted during the last round runs before the caller's
    // checks.
    shadowOf(Looper.getMainLooper()).idle();
    return status;
  }

  /** The number of upload-completed broadcasts once it reaches count, or after a few seconds. */
  private int awaitCompletedBroadcasts(int count) throws InterruptedException {
    // Up to 30 rounds of 100 ms; the size returned may fall short of count, or exceed it if more
    // arrived.
    for (int i = 0; i < 30 && completed.size() < count; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return completed.size();
  }

  private int statusOf(String title) {
    try (Cursor cursor = app.getContentResolver().query(MediaContract.Uploads.UPLOADS_URI, null,
        "title=?", new String[] {title}, null)) {
      // -1 for a null cursor or no matching row, the same value the polling loop starts from, so
      // it keeps waiting.
      return cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("status")) : -1;
    }
  }

  private int homeViewDocumentsNamed(String name) throws Exception {
    Integer count = CloudAccount.offMainThread(() -> SkydroidValvavan.doWithSession((valvavan, args) -> {
      int n = 0;
      for (DocumentQueryResult result : DocumentQuery.forView(valvavan.getHomeViewId())
          .requireAttributes(MetadataKey.FILENAME).build(valvavan.getSession()).fetchDefault()) {
        if (name.equals(result.get(MetadataKey.FILENAME))) {
          n++;
        }
      }
      return n;
    }));
    // A null result from the session call becomes -1, which never equals an expected count.
    return count == null ? -1 : count;
  }

  private boolean feedHasUpload() throws Exception {
    Boolean found = CloudAccount.offMainThread(() -> SkydroidValvavan.doWithSession((valvavan, args) -> {
      List<ActivityType> types = new ArrayList<>();
      // Gathers the type of every feed entry; any UPLOAD among them makes the check true.
      for (ActivityQueryResult activity : ActivityQuery.newBuilder().build(valvavan.getSession()).fetchDefault()) {
        types.add(activity.getActivityType());
      }
      return types.contains(ActivityType.UPLOAD);
    }));
    // A null result counts as no upload found.
    return found != null && found;
  }
}
