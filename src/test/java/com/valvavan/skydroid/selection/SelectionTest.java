/*
 * Starts the content picker activity as another app would and checks what it hands back. A
 * GET_CONTENT request for images shows the gallery selection fragment; tapping a photo and then
 * the action bar's button finishes the activity with RESULT_OK and a data URI. A request with any
 * other action finishes at once and shows the error toast. Tiles are found by the DocumentItem tag
 * they carry.
 */
package com.valvavan.skydroid.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Content picker: another app asks for content and gets the photo the user picked. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SelectionTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void thePickedPhotoIsReturnedToTheAskingApp() throws Exception {
    File photo = ContentFixture.jpeg("gull.jpg", 40, 30);
    ContentFixture.upload(photo, null);
    SelectionActivity picker = Robolectric.buildActivity(SelectionActivity.class,
        new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
    // The gallery fragment is awaited because it is not necessarily shown as soon as setup
    // returns.
    ContentFixture.await("the picker", () -> ContentFixture.shownFragment(picker) instanceof GallerySelectionFragment);
    Fragment gallery = ContentFixture.shownFragment(picker);
    ContentFixture.await("the photo tile", () -> tile(gallery, "gull") != null);

    // Tapping the tile's image selects the photo; the action button then confirms the pick.
    tile(gallery, "gull").findViewById(R.id.listItemImage).performClick();
    AppLauncher.Host.idle();
    picker.getActionBarView().getActionButton().performClick();
    // The result is read only after the activity is finishing.
    ContentFixture.await("the result", picker::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    Intent result = shadowOf(picker).getResultIntent();
    assertTrue(result.getData() != null);
  }

  @Test
  public void anotherActionIsRefused() {
    SelectionActivity picker = Robolectric.buildActivity(SelectionActivity.class,
        new Intent(Intent.ACTION_PICK)).setup().get();
    // Checked right after setup with no wait, because the refusal happens while the activity is
    // being created.
    assertTrue(picker.isFinishing());
    assertTrue(ShadowToast.showedToast(picker.getString(R.string.error)));
  }

  /**
   * Returns the whole tile, not its image; the caller picks out the image to tap.
   */
  private static MosaicRowItemView tile(Fragment fragment, String name) {
    for (MosaicRowItemView tile : ContentFixture.all(fragment.getView(), MosaicRowItemView.class)) {
      Object item = tile.getTag(R.id.listItemImage);
      if (item instanceof DocumentItem && name.equals(((DocumentItem) item).getFilenameNoExtension())) {
        return tile;
      }
    }
    return null;
  }
}
