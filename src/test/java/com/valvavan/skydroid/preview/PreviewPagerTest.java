/*
 * Drives the preview pager end to end under Robolectric, against an account that is signed in
 * before each test and closed after it. Each test uploads content and opens it, either from a
 * photo tile on the Photos tab or through the only document on the Documents tab. It waits on the
 * fixture's await until the pager shows a page, then works the button bar, menus, details panel or
 * back handling. Results are checked on screen and in the local cloud's record of the document.
 * Helpers find views by type in the window, read cloud records under the cloud's lock, and write
 * GIF and PDF files into fresh temp directories for upload.
 */
package com.valvavan.skydroid.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.documents.view.DocumentListItemView;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.preview.md.DocumentDetailsView;
import com.valvavan.skydroid.preview.md.MetadataRowView;
import com.valvavan.skydroid.preview.page.DocumentMultiPageView;
import com.valvavan.skydroid.sharing.fragment.ShareBottomSheetDialogFragment;
import com.valvavan.skydroid.ui.menu.UpBottomSheetMenu;
import com.valvavan.skydroid.ui.view.UpViewPager;
import com.valvavan.skydroid.worker.DocumentsDownloaderService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import standin.engine.Cloud;
import standin.engine.Ids;
import standin.engine.Keys;
import standin.engine.LocalCloud;

/** The preview pager opened from a tapped thumbnail, its pages and its button bar. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreviewPagerTest {

  /**
   * Runs before every test, so each one starts with a signed-in account; signOut below closes that
   * session afterwards.
   */
  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void aTappedPhotoOpensInThePagerAndASwipeShowsTheNextOne() throws Exception {
    // Two photos give the pager a neighbouring page to swipe to.
    ContentFixture.upload(ContentFixture.jpeg("dawn.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.jpeg("dusk.jpg", 48, 64), null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    // The tiles are awaited before tapping, so a tap never lands on a mosaic that is still
    // filling.
    ContentFixture.await("both tiles", () -> tile(photos, "dawn") != null && tile(photos, "dusk") != null);

    tile(photos, "dawn").performClick();
    SingleFilePagerView pager = openPager(main);
    // The pager opens on the tapped photo, not on whichever photo comes first in the mosaic.
    assertEquals("dawn", pager.getCurrentDocumentItem().getFilenameNoExtension());

    // A swipe towards the other photo, as a finger drags the page.
    UpViewPager pages = ContentFixture.all(pager.getRootView(), UpViewPager.class).get(0);
    // The test doesn't fix the order of the two pages. On item 0 a negative (leftward) drag moves
    // to the next page; on any other item a positive drag moves back to the other one. For
    // example, item 0 gives a drag of -0.8 × width.
    float direction = pages.getCurrentItem() == 0 ? -1 : 1;
    pages.beginFakeDrag();
    // Dragging 80% of the width passes the halfway point, so on endFakeDrag the pager settles on
    // the neighbour instead of snapping back.
    pages.fakeDragBy(direction * pages.getWidth() * 0.8f);
    pages.endFakeDrag();
    ContentFixture.await("the next photo", () -> "dusk".equals(pager.getCurrentDocumentItem().getFilenameNoExtension()));
    // Paging must not close the pager.
    assertTrue(pager.isPagerShown());
  }

  @Test
  public void shareRenameDownloadAndDeleteActOnTheCloudDocument() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("kite.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.jpeg("lake.jpg", 64, 48), null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the tiles", () -> tile(photos, "kite") != null && tile(photos, "lake") != null);
    tile(photos, "kite").performClick();
    SingleFilePagerView pager = openPager(main);
    // Kept so that later steps can check the rename and the delete on the cloud record itself, not
    // only on screen.
    Cloud.Document kite = cloudDocument(pager.getCurrentDocumentItem());

    // The bar's primary action shares the shown photo.
    pager.findViewById(R.id.leftActionButton).performClick();
    // Lets the click's queued work run before the sheet is looked up; shown throws if no sheet is
    // there.
    AppLauncher.Host.idle();
    // Dismissing the sheet proves it was shown, and it clears the sheet before the details button
    // is used.
    shown(main, ShareBottomSheetDialogFragment.class).dismiss();
    AppLauncher.Host.idle();

    // Details: a new file name is saved when the panel closes.
    pager.findViewById(R.id.infoButton).performClick();
    AppLauncher.Host.idle();
    DocumentDetailsView details = ContentFixture.all(pager, DocumentDetailsView.class).get(0);
    ((EditText) details.findViewById(R.id.filenameField)).setText("kite in the wind");
    // The assertion requires hide to report that it closed the panel, since closing is what
    // triggers the save.
    assertTrue(details.hide(false));
    // The extension survives the rename: the cloud filename becomes kite in the wind.jpg, while
    // the pager shows the name without the extension.
    ContentFixture.await("the renamed photo", () -> "kite in the wind.jpg".equals(fileName(kite)));
    ContentFixture.await("the new name in the pager",
        () -> "kite in the wind".equals(pager.getCurrentDocumentItem().getFilenameNoExtension()));

    // Save to downloads from the overflow menu: the downloader service writes the payload.
    pager.findViewById(R.id.overflowButton).performClick();
    AppLauncher.Host.idle();
    // The menu lives in its own dialog window, so its item is looked up through getDialog rather
    // than through the pager.
    shown(main, UpBottomSheetMenu.class).getDialog().findViewById(R.id.menu_item_save_to_downloads).performClick();
    AppLauncher.Host.idle();
    // The menu click only queues a start of the service, and Robolectric does not run started
    // services by itself. The test therefore builds the service from the last intent sent to it
    // and delivers that command itself, with flags 0 and start id 1.
    Robolectric.buildService(DocumentsDownloaderService.class, startedService(DocumentsDownloaderService.class))
        .create().startCommand(0, 1);
    // The name check only needs a kite prefix and a .jpg suffix, so it also holds for the renamed
    // kite in the wind.jpg.
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    // list() returns null while the directory does not exist yet; the condition treats that as not
    // done.
    ContentFixture.await("the saved photo", () -> downloads.list() != null
        && Arrays.stream(downloads.list()).anyMatch(name -> name.startsWith("kite") && name.endsWith(".jpg")));

    // Delete from the overflow menu, confirmed in the pager's dialog.
    pager.findViewById(R.id.overflowButton).performClick();
    AppLauncher.Host.idle();
    Dialog menu = shown(main, UpBottomSheetMenu.class).getDialog();
    menu.findViewById(R.id.menu_item_delete).performClick();
    AppLauncher.Host.idle();
    pager.findViewById(R.id.button_positive).performClick();
    // The deletion is confirmed on the cloud record first, before the pager is checked.
    ContentFixture.await("the deleted photo", () -> isDeleted(kite));
    // The pager no longer shows the deleted photo: it drops the page, or closes when the data
    // reports the removal first.
    ContentFixture.await("the deleted page gone", () -> !pager.isPagerShown()
        || "lake".equals(pager.getCurrentDocumentItem().getFilenameNoExtension()));
  }

  @Test
  public void aMultiPageDocumentShowsOneRowPerPage() throws Exception {
    // Three PDF pages should give three rows.
    ContentFixture.upload(pdf("manual.pdf", 3), null);
    SingleFilePagerView pager = openOnlyDocument();
    // Waits until the multi-page view exists before reading its list.
    ContentFixture.await("the pages", () -> !ContentFixture.all(pager.getRootView(), DocumentMultiPageView.class).isEmpty());
    DocumentMultiPageView pages = ContentFixture.all(pager.getRootView(), DocumentMultiPageView.class).get(0);
    ListView list = pages.findViewById(R.id.previewMultiPageListView);
    // Uses the adapter's count rather than the list's child count, so rows scrolled off screen
    // still count.
    assertEquals(3, list.getAdapter().getCount());
  }

  @Test
  public void aTextDocumentShowsItsTextAsHtml() throws Exception {
    ContentFixture.upload(ContentFixture.file("tides.txt", "High water at 6:40"), null);
    SingleFilePagerView pager = openOnlyDocument();
    // The WebView can exist before any content is loaded into it. Robolectric's shadow returns
    // null for the last loadDataWithBaseURL until that call is made, so the wait covers both
    // conditions.
    ContentFixture.await("the text page", () -> !ContentFixture.all(pager.getRootView(), WebView.class).isEmpty()
        && shadowOf(ContentFixture.all(pager.getRootView(), WebView.class).get(0)).getLastLoadDataWithBaseURL() != null);
    String html = shadowOf(ContentFixture.all(pager.getRootView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
    // The HTML is passed as the assertion message, so a failure prints what was actually loaded.
    assertTrue(html, html.contains("High water at 6:40"));
  }

  @Test
  public void theDetailsShowADocumentsSizeRoundedToKilobytes() throws Exception {
    // The body is 1999 characters of x, just under two thousand.
    ContentFixture.upload(ContentFixture.file("notes.txt", "x".repeat(1999)), null);
    SingleFilePagerView pager = openOnlyDocument();
    pager.findViewById(R.id.infoButton).performClick();
    AppLauncher.Host.idle();
    DocumentDetailsView details = ContentFixture.all(pager, DocumentDetailsView.class).get(0);
    MetadataRowView size = details.findViewById(R.id.fileSizeMetadataField);
    // For 1999 single-byte characters, truncating by either 1000 or 1024 would give 1KB. Showing
    // 2KB means the value is rounded: 1999/1000 is about 2.0 and 1999/1024 is about 1.95.
    assertEquals("2KB", size.getValueTextField().getText().toString());
  }

  /**
   * Native graphics make draw produce real pixels, which centre reads back.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void aGifPageDrawsItsFirstFrameThenAdvancesToItsSecond() throws Exception {
    // 0xff0000 and 0x0000ff are red and blue as RGB. Read back as opaque ARGB pixels they equal
    // Color.RED and Color.BLUE.
    ContentFixture.upload(gif("blink.gif", 0xff0000, 0x0000ff), null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the tile", () -> tile(photos, "blink") != null);
    tile(photos, "blink").performClick();
    SingleFilePagerView pager = openPager(main);
    ContentFixture.await("the GIF on its page", () -> gifPage(pager) != null);
    GifImageView page = gifPage(pager);

    // The first frame shows for five seconds, then the animation moves on to the second.
    assertEquals(Color.RED, centre(page));
    ContentFixture.await("the second frame", () -> centre(page) == Color.BLUE);
  }

  @Test
  public void backClosesTheOpenPager() throws Exception {
    ContentFixture.upload(ContentFixture.jpeg("pier.jpg", 64, 48), null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the tile", () -> tile(photos, "pier") != null);
    tile(photos, "pier").performClick();
    SingleFilePagerView pager = openPager(main);

    // While open, the pager consumes the back press (true) and starts closing; the close is
    // awaited because it may finish later.
    assertTrue(pager.handleBackPressed(null));
    ContentFixture.await("the closed pager", () -> !pager.isPagerShown());
    // Closed, the pager leaves the back press to the activity.
    assertFalse(pager.handleBackPressed(null));
  }

  @Test
  public void theDetailsDatePickerShowsAgainAfterARotation() throws Exception {
    ContentFixture.upload(pdf("guide.pdf", 1), null);
    ContentFixture.bindablePlaybackService();
    // Built through a controller rather than the fixture, so the test can recreate the activity
    // later.
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    AppLauncher.Host.idle();
    SingleFilePagerView pager = openOnlyDocument(screen.get());
    pager.findViewById(R.id.infoButton).performClick();
    AppLauncher.Host.idle();
    DocumentDetailsView details = ContentFixture.all(pager, DocumentDetailsView.class).get(0);
    ((MetadataRowView) details.findViewById(R.id.editableDateMetadataField)).getEditMetadataButton().performClick();
    AppLauncher.Host.idle();

    // The system recreates the activity and its open picker.
    screen.recreate();
    AppLauncher.Host.idle();
    // The picker is a platform DialogFragment, so it is looked up in the platform fragment
    // manager, not the support one, under the tag datePicker.
    android.app.DialogFragment picker =
        (android.app.DialogFragment) screen.get().getFragmentManager().findFragmentByTag("datePicker");
    // If the fragment were not restored, picker would be null and the test would fail here.
    assertTrue(picker.getDialog().isShowing());
  }

  @Test
  public void theOverflowMenuAndTheShareSheetCloseOnARotation() throws Exception {
    ContentFixture.upload(pdf("atlas.pdf", 1), null);
    ContentFixture.bindablePlaybackService();
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    AppLauncher.Host.idle();
    SingleFilePagerView pager = openOnlyDocument(screen.get());
    pager.findViewById(R.id.overflowButton).performClick();
    AppLauncher.Host.idle();
    // shown throws if no menu is open, which confirms the precondition before rotating.
    shown(screen.get(), UpBottomSheetMenu.class);

    // The system recreates the activity and its open menu, whose actions belonged to the old pager.
    screen.recreate();
    AppLauncher.Host.idle();
    // After recreation the support manager must hold no menu fragment at all, not just a hidden
    // one.
    assertTrue(screen.get().getSupportFragmentManager().getFragments().stream()
        .noneMatch(fragment -> fragment instanceof UpBottomSheetMenu));

    // The share sheet's chooser, too, belonged to the old pager.
    openOnlyDocument(screen.get()).findViewById(R.id.leftActionButton).performClick();
    AppLauncher.Host.idle();
    shown(screen.get(), ShareBottomSheetDialogFragment.class);
    screen.recreate();
    AppLauncher.Host.idle();
    assertTrue(screen.get().getSupportFragmentManager().getFragments().stream()
        .noneMatch(fragment -> fragment instanceof ShareBottomSheetDialogFragment));
  }

  /** Opens the pager on the one uploaded document from the Documents tab. */
  private static SingleFilePagerView openOnlyDocument() {
    // Starts a fresh main activity first.
    return openOnlyDocument(ContentFixture.startMain());
  }

  private static SingleFilePagerView openOnlyDocument(MainActivity main) {
    Fragment documents = ContentFixture.openTab(main, R.id.tab_docs);
    // The tab groups documents by kind: the group opens the list of its documents.
    ContentFixture.await("the documents' group",
        () -> !ContentFixture.all(documents.getView(), CondensedClusterView.class).isEmpty());
    // Only the first group is used, and below only the first row; this relies on the test having
    // uploaded a single document.
    ContentFixture.all(documents.getView(), CondensedClusterView.class).get(0).performClick();
    ContentFixture.await("the document row",
        () -> !ContentFixture.all(main.getWindow().getDecorView(), DocumentListItemView.class).isEmpty());
    ContentFixture.all(main.getWindow().getDecorView(), DocumentListItemView.class).get(0).performClick();
    return openPager(main);
  }

  /** The shown tile of the named photo in the mosaic. */
  private static View tile(Fragment photos, String name) {
    // Each tile carries its DocumentItem as a tag under the image's id. The match is on the name
    // without extension, so dawn finds dawn.jpg.
    for (MosaicRowItemView tile : ContentFixture.all(photos.getView(), MosaicRowItemView.class)) {
      Object item = tile.getTag(R.id.listItemImage);
      if (item instanceof DocumentItem && name.equals(((DocumentItem) item).getFilenameNoExtension())) {
        // Returns the image inside the tile, the view whose click opens the pager.
        return tile.findViewById(R.id.listItemImage);
      }
    }
    // Null lets callers' awaits keep polling until the tile appears.
    return null;
  }

  /** The dialog fragment of that type the activity shows. */
  private static <F extends DialogFragment> F shown(MainActivity main, Class<F> type) {
    // Returns the first match in the support manager's list, and throws rather than returning null
    // so that a missing sheet fails at the lookup.
    for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(fragment)) {
        return type.cast(fragment);
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /** The intent of the last start of that service. */
  private static Intent startedService(Class<?> service) {
    Intent found = null;
    // Each getNextStartedService call removes one queued intent, so the loop drains the whole
    // queue. The last matching intent wins: after two starts, the second one is returned.
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
      // Implicit intents have no component, so they are skipped.
      if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
        found = intent;
      }
    }
    if (found == null) {
      throw new AssertionError(service.getSimpleName() + " was not started");
    }
    return found;
  }

  /** The engine stand-in's record of the document the item shows. */
  private static Cloud.Document cloudDocument(DocumentItem item) {
    // Turns the item's hex id back into the cloud's id type to look up its record.
    return LocalCloud.shared().cloud.document(Ids.parse(item.getUpDocument().getDocumentId().getHexString()));
  }

  private static String fileName(Cloud.Document document) {
    // Reads under the cloud object's lock, since the test thread polls this record while app work
    // may be changing it.
    synchronized (LocalCloud.shared().cloud) {
      return document.head().string(Keys.FILENAME);
    }
  }

  private static boolean isDeleted(Cloud.Document document) {
    synchronized (LocalCloud.shared().cloud) {
      return document.deleted;
    }
  }

  /** The pager the tap opened, once it shows its page. */
  private static SingleFilePagerView openPager(MainActivity main) {
    // Waits for both a shown pager and a current item, because tests call getCurrentDocumentItem
    // straight after.
    ContentFixture.await("the open pager", () -> shownPager(main) != null && shownPager(main).getCurrentDocumentItem() != null);
    return shownPager(main);
  }

  private static SingleFilePagerView shownPager(MainActivity main) {
    for (View view : ContentFixture.allViews(main.getWindow().getDecorView())) {
      // Only a pager that reports itself shown counts, so a closed pager still in the hierarchy is
      // skipped.
      if (view instanceof SingleFilePagerView && ((SingleFilePagerView) view).isPagerShown()) {
        return (SingleFilePagerView) view;
      }
    }
    return null;
  }

  /** The pager's GIF view once it has its decoded GIF and a size, or null. */
  private static GifImageView gifPage(SingleFilePagerView pager) {
    for (GifImageView view : ContentFixture.all(pager.getRootView(), GifImageView.class)) {
      // Both checks are needed: the drawable must already be a decoded GifDrawable, and a non-zero
      // width lets centre create its bitmap.
      if (view.getDrawable() instanceof GifDrawable && view.getWidth() > 0) {
        return view;
      }
    }
    return null;
  }

  /** The colour the view draws at its centre. */
  private static int centre(View view) {
    // createBitmap rejects zero sizes, which is why gifPage waits for a non-zero width first.
    Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(shot));
    return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
  }

  /** A GIF of two frames in the given colours, the first shown for five seconds. */
  private static File gif(String name, int first, int second) throws Exception {
    // Each GIF gets its own new temp directory, so the same name can be written more than once
    // without clashing.
    File file = new File(Files.createTempDirectory("gif").toFile(), name);
    // Uses the first GIF writer ImageIO offers; the write sequence lets it put several frames into
    // one file.
    ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
      writer.setOutput(out);
      writer.prepareWriteSequence(null);
      // Each pair is a colour and a GIF delay in hundredths of a second: 500 gives the first frame
      // its five seconds, and 10 gives the second a tenth of a second.
      for (int[] frame : new int[][] {{first, 500}, {second, 10}}) {
        // A 16×12 frame has 192 pixels; i % 16 is x and i / 16 is y, so i = 17 sets (1, 1).
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16 * 12; i++) {
          image.setRGB(i % 16, i / 16, frame[0]);
        }
        // The frame's delay is added by merging a graphic control extension into the writer's
        // default metadata for this image, which keeps the other default fields.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_gif_image_1.0");
        IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
        // With disposal none each frame stays as drawn, and the frame asks for no transparency and
        // no user input.
        control.setAttribute("disposalMethod", "none");
        control.setAttribute("userInputFlag", "FALSE");
        control.setAttribute("transparentColorFlag", "FALSE");
        control.setAttribute("delayTime", Integer.toString(frame[1]));
        control.setAttribute("transparentColorIndex", "0");
        root.appendChild(control);
        metadata.mergeTree("javax_imageio_gif_image_1.0", root);
        writer.writeToSequence(new IIOImage(image, null, metadata), null);
      }
      writer.endWriteSequence();
    }
    return file;
  }

  /** A small PDF with the given number of pages. */
  private static File pdf(String name, int pages) throws Exception {
    // Object 1 is the catalog, object 2 the page tree, and objects 3 onwards one page each.
    StringBuilder text = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
    StringBuilder kids = new StringBuilder();
    // For 3 pages the kids read "3 0 R 4 0 R 5 0 R" and Count is 3.
    for (int i = 0; i < pages; i++) {
      kids.append(3 + i).append(" 0 R ");
    }
    text.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
    for (int i = 0; i < pages; i++) {
      text.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
    }
    text.append("trailer << /Root 1 0 R >>\n%%EOF\n");
    File file = new File(Files.createTempDirectory("pdf").toFile(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // ISO-8859-1 writes each character as one byte, matching PDF's byte-based syntax.
      out.write(text.toString().getBytes("ISO-8859-1"));
    }
    return file;
  }
}
