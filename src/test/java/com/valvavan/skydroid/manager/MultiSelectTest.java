/*
 * Drives multi-select on the photos tab under Robolectric. A long-press selects a tile, and the
 * selection menu's actions delete it, add it to the existing collection named Album through the
 * add-to-collection sheet, or save it to the downloads folder. Results are read back from the
 * visible mosaic tiles, from the app's own view-info cache, or from the downloaded file, each
 * polled with ContentFixture.await. The download test finds the downloader's start intent among
 * the recorded service starts and runs the service itself, because Robolectric records starts
 * without running them.
 */
package com.valvavan.skydroid.manager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.collections.view.CollectionSelectionView;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.worker.DocumentsDownloaderService;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;


/**
 * A selected photo is deleted; another is added to an existing collection; one is
 * downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MultiSelectTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void selectedPhotosAreDeletedAndAddedToACollection() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("sand.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.jpeg("sea.jpg", 48, 64), null);
    ContentFixture.createCollection("Album");

    MainActivity main = ContentFixture.startMain();
    UpMultiChoiceManager selection = main.getMultiChoiceManager();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    // Both uploads must show as tiles before the long-press, or it could target a tile that isn't
    // bound yet.
    ContentFixture.await("both tiles", () -> tiles(photos).size() == 2);

    ContentFixture.longPressTile(photos, "sand");
    // The long-press selects exactly the one tile.
    assertEquals(1, selection.getSelectedItems().size());
    ContentFixture.tapSelectionAction(main, R.id.menu_item_delete);
    // Delete asks for confirmation; the tile goes only after the dialog is confirmed.
    ContentFixture.confirmDialog(main);
    // Compared as a list, so sea must be the only visible tile.
    ContentFixture.await("only sea left", () -> tiles(photos).equals(names("sea")));

    ContentFixture.longPressTile(photos, "sea");
    ContentFixture.tapSelectionAction(main, R.id.menu_item_add_to_collection);
    ContentFixture.await("the collection row", () -> albumRow(main) != null);
    ContentFixture.tap(albumRow(main));
    // The sheet is searched from the window's decor view rather than the fragment; its action bar
    // button confirms the chosen collection.
    AddToCollectionSheet sheet = ContentFixture.all(main.getWindow().getDecorView(), AddToCollectionSheet.class).get(0);
    ContentFixture.all(sheet, UpActionBarCustomView.class).get(0).getActionButton().performClick();
    // Polls the app's own query until the collection lists sea.
    ContentFixture.await("sea in Album", () -> albumHolds("sea"));
  }

  @Test
  public void aSelectedPhotoIsDownloaded() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("reef.jpg", 64, 48), null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the tile", () -> tiles(photos).equals(names("reef")));

    ContentFixture.longPressTile(photos, "reef");
    ContentFixture.tapSelectionAction(main, R.id.menu_item_save_to_downloads);
    Intent download = null;
    // Drains every recorded service start and keeps the last one aimed at
    // DocumentsDownloaderService; if none matched, download stays null.
    for (Intent i; (i = Shadows.shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
      if (i.getComponent() != null && DocumentsDownloaderService.class.getName().equals(i.getComponent().getClassName())) {
        download = i;
      }
    }
    // Runs onCreate and then onStartCommand with flags 0 and start id 1 on the test thread.
    Robolectric.buildService(DocumentsDownloaderService.class, download).create().startCommand(0, 1);
    // The expected file keeps the uploaded name with its extension, in the public downloads
    // directory.
    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "reef.jpg");
    ContentFixture.await("the download", saved::isFile);
  }

  private static List<String> tiles(Fragment photos) {
    List<String> names = new ArrayList<>();
    for (MosaicRowItemView tile : ContentFixture.all(photos.getView(), MosaicRowItemView.class)) {
      // A row keeps its spare cells, hidden, with the tag of what they showed last.
      Object item = tile.getTag(R.id.listItemImage);
      // Only visible tiles whose tag is a DocumentItem count.
      if (tile.getVisibility() == View.VISIBLE && item instanceof DocumentItem) {
        names.add(((DocumentItem) item).getFilenameNoExtension());
      }
    }
    return names;
  }

  /**
   * Builds an ArrayList so that equals compares it element by element with the result of tiles.
   */
  private static List<String> names(String... names) {
    List<String> list = new ArrayList<>();
    for (String name : names) {
      list.add(name);
    }
    return list;
  }

  /**
   * First CollectionSelectionView in the whole window titled Album, or null while the picker isn't
   * shown.
   */
  private static View albumRow(MainActivity main) {
    for (CollectionSelectionView row : ContentFixture.all(main.getWindow().getDecorView(), CollectionSelectionView.class)) {
      if ("Album".contentEquals(((TextView) row.findViewById(R.id.collectionTitle)).getText())) {
        return row;
      }
    }
    return null;
  }

  /** Whether the Album collection holds the named document, read through the app's own query. */
  private static boolean albumHolds(String name) {
    // The session callback returns the cached view info named Album, or null; a null result makes
    // this method return false.
    com.valvavan.skydroid.data.ViewInfoItem album = SkydroidValvavan.doWithSession((valvavan, args) -> {
      for (com.valvavan.skydroid.data.ViewInfoItem info : valvavan.getViewInfoCache().getAllViewInfos()) {
        if ("Album".equals(info.getName())) {
          return info;
        }
      }
      return null;
    });
    return album != null && ContentFixture.documentNames(
        com.valvavan.skydroid.data.ViewCluster.createFromViewInfo(album)).contains(name);
  }
}
