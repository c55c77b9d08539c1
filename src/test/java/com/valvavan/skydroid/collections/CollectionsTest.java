/*
 * Checks collections end to end in MainActivity, on content set up through ContentFixture. A photo
 * is added to a new collection from the photos tab, and the collection is listed, opened, emptied,
 * renamed and deleted from its details panel. A search with two spaces between words is checked
 * separately. Each test runs with an account signed in by the @Before method, and its session is
 * closed in @After. State changes are awaited through ContentFixture.await, fed by these helpers:
 * row finds a list row by its shown title, collection reads the adapter for a cluster by name,
 * photosShown counts photos in the open collection, and findDetails locates the details panel.
 */
package com.valvavan.skydroid.collections;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.collections.fragment.CollectionPowerUpFragment;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.collections.view.CollectionDetailsView;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.mosaic.adapter.CondensedClusterAdapter;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A collection is created with a photo, listed, opened, emptied, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CollectionsTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void aCollectionIsCreatedFilledOpenedEmptiedRenamedAndDeleted() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("harbour.jpg", 64, 48), null);
    MainActivity main = ContentFixture.startMain();

    // Create: select the photo and add it to a new collection named Trip.
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the photo tile", () -> hasTile(photos));
    ContentFixture.longPressTile(photos, "harbour");
    ContentFixture.tapSelectionAction(main, R.id.menu_item_add_to_collection);
    ContentFixture.await("the add-to sheet", () -> sheet(main) != null);
    AddToCollectionSheet sheet = sheet(main);
    // The sheet is switched straight to its create state, so the typed text becomes the new
    // collection's name.
    sheet.setViewState(AddToCollectionSheet.State.CREATE);
    ((EditText) sheet.findViewById(R.id.addToSearchField)).setText("Trip");
    // The first UpActionBarCustomView in the sheet carries the button that creates the collection.
    ContentFixture.all(sheet, UpActionBarCustomView.class).get(0).getActionButton().performClick();

    // The collections tab lists it; opened, it holds the photo.
    Fragment collections = ContentFixture.openTab(main, R.id.tab_loops);
    assertTrue(collections instanceof CollectionPowerUpFragment);
    ContentFixture.await("Trip in the list", () -> row(collections, "Trip") != null);
    // The ViewCluster is kept from the list so the details panel can be opened with it later.
    ViewCluster trip = collection(collections, "Trip");
    ContentFixture.tap(row(collections, "Trip"));
    ContentFixture.await("the photo in Trip", () -> photosShown(collections) == 1);

    // Multi-select inside the open collection: the photo is removed from it, not deleted.
    ContentFixture.longPressTile(collections, "harbour");
    ContentFixture.tapSelectionAction(main, R.id.menu_item_remove_from_collection);
    ContentFixture.await("Trip emptied", () -> photosShown(collections) == 0);

    // Rename it in the details panel; back in the list it has the new name.
    CollectionDetailsView details = findDetails(collections);
    details.show(trip);
    ContentFixture.await("the details panel", details::isShowing);
    ((EditText) details.findViewById(R.id.renameCollectionField)).setText("Holiday");
    details.hide(false);
    ContentFixture.await("the details panel closed", () -> details.getVisibility() != View.VISIBLE);
    // Back leaves the open collection so the list is shown again under the new name.
    main.onBackPressed();
    // A timeout is rethrown with ContentFixture.describe of the fragment as its message and the
    // original failure as its cause, so the report shows what the list held.
    try {
      ContentFixture.await("Holiday in the list", () -> row(collections, "Holiday") != null);
    } catch (AssertionError e) {
      throw new AssertionError(ContentFixture.describe(collections), e);
    }

    // Delete it from the details panel.
    details.show(collection(collections, "Holiday"));
    ContentFixture.await("the details panel", details::isShowing);
    // The delete button follows the link section: scroll the panel down to it.
    ContentFixture.tapOnScreen(details.findViewById(R.id.leaveCollectionButton));
    ContentFixture.confirmDialog(main);
    // Both names are checked, so neither the new name nor the old one may remain in the adapter
    // after the delete.
    ContentFixture.await("Holiday gone", () -> collection(collections, "Holiday") == null
        && collection(collections, "Trip") == null);
    assertNull(row(collections, "Holiday"));
  }

  @Test
  public void searchWithTwoSpacesBetweenWordsListsOnlyTheMatches() throws Exception {
    ContentFixture.createCollection("Trip");
    ContentFixture.createCollection("Garden");
    MainActivity main = ContentFixture.startMain();
    Fragment collections = ContentFixture.openTab(main, R.id.tab_loops);
    ContentFixture.await("both in the list", () -> row(collections, "Trip") != null && row(collections, "Garden") != null);

    ((EditText) collections.getView().findViewById(R.id.searchField)).setText("trip  harbour");

    ContentFixture.await("Garden left out", () -> row(collections, "Garden") == null);
    assertTrue(row(collections, "Trip") != null);
  }

  private static boolean hasTile(Fragment photos) {
    return !ContentFixture.all(photos.getView(), com.valvavan.skydroid.mosaic.view.MosaicRowItemView.class).isEmpty();
  }

  private static AddToCollectionSheet sheet(MainActivity main) {
    // Returns the first sheet found under the decor view, or null when there is none.
    for (AddToCollectionSheet s : ContentFixture.all(main.getWindow().getDecorView(), AddToCollectionSheet.class)) {
      return s;
    }
    return null;
  }

  private static ViewCluster collection(Fragment collections, String name) {
    // Null is returned when there is no list or its adapter is not a CondensedClusterAdapter, so
    // polling callers keep waiting instead of failing on a cast.
    if (ContentFixture.list(collections) != null
        && ContentFixture.list(collections).getAdapter() instanceof CondensedClusterAdapter) {
      CondensedClusterAdapter<?> adapter = (CondensedClusterAdapter<?>) ContentFixture.list(collections).getAdapter();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        Object cluster = adapter.getItem(i);
        // Items that are not ViewCluster are skipped, and the first cluster whose name equals the
        // given one exactly is returned.
        if (cluster instanceof ViewCluster && name.equals(((ViewCluster) cluster).getName())) {
          return (ViewCluster) cluster;
        }
      }
    }
    return null;
  }

  private static View row(Fragment collections, String name) {
    for (CondensedClusterView row : ContentFixture.all(collections.getView(), CondensedClusterView.class)) {
      // contentEquals compares the title's CharSequence with the name without converting it to a
      // String.
      if (name.contentEquals(((android.widget.TextView) row.findViewById(R.id.collectionTitle)).getText())) {
        return row;
      }
    }
    return null;
  }

  private static int photosShown(Fragment collections) {
    // Returns -1 when no MosaicAdapter section exists, so a wait for 0 cannot pass before the open
    // collection's photo section is shown.
    for (SectionAdapter section : ContentFixture.sections(collections)) {
      if (section instanceof MosaicAdapter) {
        return ((MosaicAdapter) section).getDataArray().childrenCount();
      }
    }
    return -1;
  }

  private static CollectionDetailsView findDetails(Fragment collections) {
    View root = collections.getView();
    // The search starts from the topmost view above the fragment's view, so a panel outside the
    // fragment's own hierarchy is still found.
    while (root.getParent() instanceof View) {
      root = (View) root.getParent();
    }
    for (View v : ContentFixture.allViews(root)) {
      if (v instanceof CollectionDetailsView) {
        return (CollectionDetailsView) v;
      }
    }
    // A missing panel fails the test at once instead of returning null.
    throw new AssertionError("no details panel");
  }
}
