package com.valvavan.skydroid.upload.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media type and burst recognition of queued photos (the Kotlin recognizers). */
@RunWith(RobolectricTestRunner.class)
public class DocumentTypeRecognizerTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void photosShotInTheSameSecondBecomeOneBurstAndALoneOneStaysPlain() throws Exception {
    UploadInfo first = photo("a.jpg", "taken 2018_05_12_14_30_12");
    UploadInfo second = photo("b.jpg", "taken 2018_05_12_14_30_12");
    UploadInfo lone = photo("c.jpg", "taken 20190101_101010");
    CompoundPhotos bursts = new CompoundPhotos();

    List<UploadInfo> processed = new DocumentTypeRecognizer(Lists.newArrayList(first, second, lone), bursts)
        .processDocuments(context);

    assertEquals(3, processed.size());
    assertEquals(MediaType.BURST, first.getMediaType());
    assertEquals(MediaType.BURST, second.getMediaType());
    assertEquals("2018_05_12_14_30_12", second.getBurstId());
    assertEquals(2, bursts.getPhotoCount(new BurstPhotoId("2018_05_12_14_30_12")));
    assertEquals(MediaType.DEFAULT, lone.getMediaType());
    assertNull(lone.getBurstId());
  }

  /** A JPEG whose comment segment carries the given text. */
  private UploadInfo photo(String name, String comment) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    byte[] bytes = jpeg.toByteArray();
    byte[] text = comment.getBytes("US-ASCII");
    File file = new File(context.getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes, 0, 2);
      out.write(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, (byte) (text.length + 2)});
      out.write(text);
      out.write(bytes, 2, bytes.length - 2);
    }
    return new FileUploadInfo(file, name, name, null, 1, context.getPackageName() + ".MANUAL", 3,
        UploadInfo.Type.MANUAL.getPriority(), "1", null);
  }
}
