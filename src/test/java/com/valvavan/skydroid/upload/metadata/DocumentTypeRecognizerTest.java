/*
 * Queues three manual photo uploads whose JPEG comment text differs and runs the upload service
 * until all three complete. It then checks the media type and burst id on the UploadInfo that each
 * completion broadcast carries. The local receiver fills uploaded, keyed by file name.
 * runUploadService keeps idling the main looper, where those broadcasts arrive, until the map
 * holds the expected count. photo builds each file by splicing a comment segment into an ImageIO
 * JPEG.
 */
package com.valvavan.skydroid.upload.metadata;

import static org.junit.Assert.assertEquals;
import com.valvavan.skydroid.data.ContentFixture;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.upload.CloudAccount;
import com.valvavan.skydroid.upload.UploadService;
import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Media type and burst recognition of queued photos (the Kotlin recognizers) on an upload pass. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTypeRecognizerTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Completed uploads by file name, written by the receiver and read by the polling loop and the
   * asserts.
   */
  private final Map<String, UploadInfo> uploaded = new ConcurrentHashMap<>();

  @Test
  public void photosShotInTheSameSecondAreUploadedAsOneBurstAndALoneOneStaysPlain() throws Exception {
    ContentFixture.signedInAccount();
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        UploadInfo info = intent.getParcelableExtra(UploadService.EXTRA_UPLOAD_INFO);
        try {
          // onReceive cannot throw the checked exception, so a missing file fails the test as an
          // AssertionError.
          uploaded.put(info.getFile(context).getName(), info);
        } catch (java.io.FileNotFoundException e) {
          throw new AssertionError(e);
        }
      }
    }, new IntentFilter(UploadService.ACTION_UPLOAD_COMPLETED));

    // a.jpg and b.jpg carry the same timestamp text and should form one burst whose id is that
    // text. c.jpg has a timestamp in another format and no partner, so it should stay default with
    // no burst id.
    UpUploadManager.getInstance().insertUploads(app, Lists.newArrayList(
        photo("a.jpg", "taken 2018_05_12_14_30_12"),
        photo("b.jpg", "taken 2018_05_12_14_30_12"),
        photo("c.jpg", "taken 20190101_101010")));
    runUploadService(3);

    assertEquals(3, uploaded.size());
    assertEquals(MediaType.BURST, uploaded.get("a.jpg").getMediaType());
    assertEquals(MediaType.BURST, uploaded.get("b.jpg").getMediaType());
    assertEquals("2018_05_12_14_30_12", uploaded.get("b.jpg").getBurstId());
    assertEquals(MediaType.DEFAULT, uploaded.get("c.jpg").getMediaType());
    assertNull(uploaded.get("c.jpg").getBurstId());
  }

  /** Does the system's part: hands each UploadService start to the service until count uploads ended. */
  private void runUploadService(int count) throws InterruptedException {
    ServiceController<UploadService> service = null;
    // At most 300 passes of about 100 ms, about 30 s. Each pass runs pending main-looper work and
    // delivers service starts, handing back the controller returned by the pass before.
    for (int i = 0; i < 300 && uploaded.size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      service = CloudAccount.deliverUploadServiceStarts(service);
      Thread.sleep(100);
    }
  }

  /** A manual photo upload: a JPEG whose comment segment carries its name and the given text. */
  private UploadInfo photo(String name, String comment) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] bytes = jpeg.toByteArray();
    byte[] text = (name + " " + comment).getBytes("US-ASCII");
    File file = new File(app.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The first two bytes are the JPEG start-of-image marker, and the comment segment has to
      // follow it.
      out.write(bytes, 0, 2);
      // Comment marker, then a big-endian length counting the text plus its own two bytes, with a
      // zero high byte. For "a.jpg taken 2018_05_12_14_30_12", 31 bytes, the length is 33, so a
      // text must stay at or under 253 bytes.
      out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, (byte) (text.length + 2)});
      out.write(text);
      out.write(bytes, 2, bytes.length - 2);
    }
    return new FileUploadInfo(file, name, name, null, 1, app.getPackageName() + "." + UploadInfo.Type.MANUAL, 3,
        UploadInfo.Type.MANUAL.getPriority(), "1", null);
  }
}
