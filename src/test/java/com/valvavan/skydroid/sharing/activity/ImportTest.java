/*
 * Drives the share-import path under Robolectric, from ImportActivity or DocumentImportService
 * through to UploadService and the photos tab. signIn sets up a signed-in account, grants
 * permissions, registers the import listener and re-creates Dexter before each test, and signOut
 * undoes the listener and session after it. A test hands a share intent to the activity, or
 * straight to the service, and then polls with this class's await. await steps the main looper and
 * routes each requested UploadService start to a single service until the imports list or the
 * visible tiles show the expected result.
 */
package com.valvavan.skydroid.sharing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.karumi.dexter.Dexter;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.events.ImportToCollectionEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.upload.CloudAccount;
import com.valvavan.skydroid.upload.UploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Import: a file another app shares into ImportActivity is uploaded and listed in the photos tab. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ImportTest {

  /**
   * Collects every ImportToCollectionEvent the bus delivers during a test; a copy-on-write list
   * lets the test thread read it while another thread may be adding.
   */
  private final List<ImportToCollectionEvent> imports = new CopyOnWriteArrayList<>();
  /**
   * Null until the first UploadService start is delivered; await passes it back into
   * deliverUploadServiceStarts so later starts reach that same service rather than a new one.
   */
  private ServiceController<UploadService> uploadService;
  /**
   * Kept in a field so signOut unregisters the very object signIn registered.
   */
  private final SkydroidEventListener<ImportToCollectionEvent> importListener = imports::add;

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
    ContentFixture.bindablePlaybackService();
    Application app = RuntimeEnvironment.getApplication();
    // Granted on the shadow application so permission checks in the code under test see them as
    // held.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CONTACTS);
    // Registered before any test step runs, so no event from an import is missed.
    SkydroidEventBus.getInstance().register(importListener, ImportToCollectionEvent.class);
    // Dexter keeps one instance per process, made for the first application; tests share the
    // process, so it is made anew for this test's application, as a new app process would have it.
    Field instance = Dexter.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    Dexter.initialize(app);
  }

  @After
  public void signOut() {
    SkydroidEventBus.getInstance().unregister(importListener, ImportToCollectionEvent.class);
    ContentFixture.closeSession();
  }

  @Test
  public void aSharedPhotoIsUploadedAndShownInThePhotosTab() throws Exception {
    File photo = ContentFixture.jpeg("dock.jpg", 40, 30);
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
    ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, send).setup().get();
    AppLauncher.Host.follow(activity);
    ContentFixture.await("the import to finish", activity::isFinishing);

    // The activity hands the shared stream to the service (JobScheduler runs it on a device).
    Intent work = activity.getIntent();
    // The EXTRA_STREAM of the share must come back as the first entry of the URI list the activity
    // puts on its intent.
    assertEquals(Uri.fromFile(photo), work.<Uri>getParcelableArrayListExtra(DocumentImportService.ADDITIONAL_URIS_EXTRA).get(0));
    DocumentImportService service = Robolectric.setupService(DocumentImportService.class);
    // Called directly on the test thread, so the service's handling runs here; the upload it
    // queues is finished through await.
    service.onHandleWork(work);
    // This class's await, not ContentFixture's, because only it delivers UploadService starts.
    await("the queued upload", () -> !imports.isEmpty());

    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    // showsTile matches the name without extension, so "dock.jpg" is found as "dock" once the
    // upload lands and the tab lists it.
    await("the imported photo", () -> showsTile(photos, "dock"));
  }

  @Test
  public void contentOfTheAppItselfIsNotImported() throws Exception {
    // The file is created, empty, under the app's own files directory, so it exists and only its
    // location sets it apart.
    File own = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.jpg");
    assertTrue(own.getParentFile().exists() || own.getParentFile().mkdirs());
    assertTrue(own.exists() || own.createNewFile());
    Intent work = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setData(Uri.fromFile(own));
    DocumentImportService service = Robolectric.setupService(DocumentImportService.class);
    service.onHandleWork(work);
    // A single idle pass and no polling: nothing is expected, so the list must still be empty once
    // posted work has run.
    AppLauncher.Host.idle();
    assertTrue(imports.isEmpty());
  }

  @Test
  public void aSharedFileThatIsGoneIsReportedAsNothingQueued() throws Exception {
    File gone = ContentFixture.jpeg("gone.jpg", 4, 4);
    // Deleting the file leaves a file URI whose path no longer exists.
    assertTrue(gone.delete());
    Intent work = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setData(Uri.fromFile(gone));
    DocumentImportService service = Robolectric.setupService(DocumentImportService.class);
    service.onHandleWork(work);
    await("the import's result", () -> !imports.isEmpty());

    // Even with nothing queued an event is posted, carrying a non-null, empty upload list, and the
    // share_failed toast is shown.
    assertNotNull(imports.get(0).getUploadInfos());
    assertTrue(imports.get(0).getUploadInfos().isEmpty());
    assertTrue(ShadowToast.showedToast(service.getString(R.string.share_failed)));
  }

  @Test
  public void aPhotoSharedWithContentOfNoKnownTypeIsStillUploaded() throws Exception {
    // Another app's content, shared with no type, whose provider names none either.
    Uri untyped = Uri.parse("content://com.example.notes/item/7");
    // The resolver returns these three bytes for the URI but gives no type for it.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStream(untyped, new ByteArrayInputStream(new byte[] {1, 2, 3}));
    ClipData shared = ClipData.newRawUri(null, untyped);
    // Two items: the untyped content first, then a real JPEG; the photo must still reach the tab
    // despite the item ahead of it.
    shared.addItem(new ClipData.Item(Uri.fromFile(ContentFixture.jpeg("quay.jpg", 40, 30))));
    DocumentImportService service = Robolectric.setupService(DocumentImportService.class);
    Intent work = new Intent(Intent.ACTION_SEND_MULTIPLE);
    work.setClipData(shared);
    service.onHandleWork(work);
    await("the import's result", () -> !imports.isEmpty());

    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    await("the shared photo", () -> showsTile(photos, "quay"));
  }

  @Test
  public void signedOutAnImportAsksForASignIn() {
    // Both the session and the stored token are cleared so the activity finds no account at all.
    ContentFixture.closeSession();
    com.valvavan.skydroid.settings.SkydroidSettings.getInstance().clearAccountToken();
    ImportActivity activity = Robolectric.buildActivity(ImportActivity.class,
        new Intent(Intent.ACTION_SEND).setType("image/jpeg")).setup().get();
    // setup alone is enough: the activity finishes during creation and shows share_needs_login.
    assertTrue(activity.isFinishing());
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.share_needs_login)));
  }

  /**
   * Like ContentFixture.await, but gives the upload's own threads real time to run and, as the
   * system does, hands each UploadService start the app asks for to the one running service.
   */
  private void await(String what, BooleanSupplier condition) throws InterruptedException {
    // 300 rounds with a 100 ms sleep each, about 30 seconds, before the AssertionError.
    for (int i = 0; i < 300; i++) {
      // Idle first so UploadService starts posted by main-looper work are included in this round's
      // delivery.
      AppLauncher.Host.idle();
      uploadService = CloudAccount.deliverUploadServiceStarts(uploadService);
      if (condition.getAsBoolean()) {
        return;
      }
      // A real sleep, not just an idle, so the upload's background threads make progress.
      Thread.sleep(100);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  private static boolean showsTile(Fragment fragment, String name) {
    for (MosaicRowItemView tile : ContentFixture.all(fragment.getView(), MosaicRowItemView.class)) {
      // The tile carries its DocumentItem as a tag under listItemImage; a missing or other tag
      // fails the instanceof check and is skipped.
      Object item = tile.getTag(R.id.listItemImage);
      if (item instanceof DocumentItem && name.equals(((DocumentItem) item).getFilenameNoExtension())) {
        return true;
      }
    }
    return false;
  }
}
