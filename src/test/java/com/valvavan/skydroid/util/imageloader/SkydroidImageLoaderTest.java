/*
 * Uploads a small PNG for a signed-in account and asks the loader for its thumbnail into a new
 * ImageView. It then polls until one of the listener's callbacks fires, idling the main looper
 * between sleeps so callbacks posted there can run. Failure is asserted before the bitmap, so a
 * failed load reports its own message.
 */
package com.valvavan.skydroid.util.imageloader;

import static org.junit.Assert.assertNotNull;
import com.valvavan.skydroid.data.ContentFixture;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.upload.CloudAccount;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Image loading: a photo's server thumbnail is fetched with the session (Glide) into its view. */
@RunWith(RobolectricTestRunner.class)
public class SkydroidImageLoaderTest {

  @Test
  public void thumbnailOfAnUploadedPhotoLoadsIntoTheView() throws Exception {
    // The set-up activity supplies the context for the ImageView.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ContentFixture.signedInAccount();
    File photo = new File(activity.getCacheDir(), "sunset.png");
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
    DocumentItem item = CloudAccount.upload(photo);

    ImageView view = new ImageView(activity);
    AtomicReference<Bitmap> loaded = new AtomicReference<>();
    // Both outcomes are recorded so that the wait ends on either one.
    AtomicReference<Boolean> failed = new AtomicReference<>(false);
    SkydroidImageLoader.getInstance().loadThumbnail(view, item, 0, new SkydroidImageLoader.OnThumbnailLoadedListener() {
      @Override
      public void onThumbnailLoaded(ImageView imageView, Bitmap thumbnail) {
        loaded.set(thumbnail);
      }

      @Override
      public void onLoadFailed() {
        failed.set(true);
      }
    });
    // Up to 200 passes of 50 ms, about 10 s.
    for (int i = 0; i < 200 && loaded.get() == null && !failed.get(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    assertTrue("thumbnail load failed", !failed.get());
    assertNotNull(loaded.get());
    assertTrue(loaded.get().getWidth() > 0);
  }
}
