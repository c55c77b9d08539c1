/*
 * Exercises photo editing in three tests. The first is end to end: an uploaded red-and-blue JPEG
 * is sent to the editor, turned a quarter to the left and saved. The result is handed back to the
 * main screen, and start requests for the upload service are delivered until the document has a
 * second revision and an upload-completed broadcast has arrived. The other two tests use editor
 * classes directly: one checks undo and redo in the history, the other checks that a listener set
 * is still usable from another thread after an iteration over it ends by throwing. setUp reports a
 * connected Wi-Fi network, records completed-upload broadcasts, grants storage permissions, signs
 * in and enables the TRANSFORM feature; tearDown turns all features off again.
 */
package com.valvavan.skydroid.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.upload.CloudAccount;
import com.valvavan.skydroid.upload.UploadService;
import com.valvavan.skydroid.util.DocumentIntentLauncher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import ly.img.android.R;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.WeakCallSet;
import ly.img.android.ui.activities.PhotoEditorActivity;

import java.util.EnumSet;
import ly.img.android.Feature;
import ly.img.android.PESDK;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.engine.Cloud;
import standin.engine.Ids;

/**
 * A photo opened for editing goes to the in-app editor; turned there and saved, the
 * edited picture comes back as RESULT_IMAGE_PATH and is uploaded as a new revision of the document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver registered in setUp; runUploadsUntil waits for it to be non-empty.
   */
  private final List<Intent> uploaded = new CopyOnWriteArrayList<>();
  /**
   * Null until the first delivery; each round passes in the controller from the round before and
   * keeps the one returned.
   */
  private ServiceController<UploadService> uploadService;

  @Before
  public void setUp() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Makes code that asks for the active network see a connected Wi-Fi network.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        uploaded.add(intent);
      }
    }, new android.content.IntentFilter(UploadService.ACTION_UPLOAD_COMPLETED));
    // The upload service reads the edited file from storage.
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ContentFixture.signedInAccount();
    // The test begins behind the editor's licence check, which the stand-in never passes.
    PESDK.enableFeaturesForTest(EnumSet.of(Feature.TRANSFORM));
  }

  @After
  public void tearDown() {
    // Resets the enabled features to none, so a later test does not start with TRANSFORM on.
    PESDK.enableFeaturesForTest(EnumSet.noneOf(Feature.class));
  }

  @Test
  public void aPhotoTurnedInTheEditorIsUploadedAsANewRevision() throws Exception {
    // A 200x100 image whose left half is red and right half blue, so the turn can be read from
    // where each colour ends up.
    DocumentItem item = CloudAccount.upload(redLeftBlueRight("harbour.jpg", 200, 100));
    // The document record in the local cloud; its revisions list grows when the edited picture is
    // uploaded.
    Cloud.Document document = CloudAccount.CLOUD.cloud.document(Ids.parse(item.getDocumentIdAsHexString()));
    MainActivity main = ContentFixture.startMain();

    DocumentIntentLauncher.getInstance().editDocument(main, item, item.getViewId(),
        AbstractAnalyticsEvent.Source.PHOTOS_VIDEOS, true, null);
    await("the editor to start", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
    // Unlike the peek above, this consumes the recorded start-for-result intent, which
    // receiveResult later pairs with the result.
    Intent editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(PhotoEditorActivity.class.getName(), editorIntent.getComponent().getClassName());

    // In the editor: the crop tool from the menu, a quarter turn to the left, save.
    PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, editorIntent).setup().get();
    idle();
    // Opens the crop tool by finding the entry in the editor's option list that shows the tool's
    // label.
    clickText(editor.findViewById(R.id.optionList), editor.getString(R.string.imgly_tool_name_crop));
    editor.findViewById(R.id.buttonRotateCCW).performClick();
    editor.findViewById(R.id.imglySaveButton).performClick();
    // Saving exports the picture on another thread, so the test waits for the editor to finish
    // rather than checking right after the click.
    await("the editor to return its result", editor::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    Intent result = shadowOf(editor).getResultIntent();
    File edited = new File(result.getStringExtra("RESULT_IMAGE_PATH"));
    assertTrue(edited.isFile());

    // The result goes back to the app, which uploads it as a revision of the same document.
    shadowOf(main).receiveResult(editorIntent, Activity.RESULT_OK, result);
    // Both conditions are needed: the cloud must hold the new revision, and the app must have
    // broadcast that the upload completed.
    runUploadsUntil(() -> document.revisions.size() == 2 && !uploaded.isEmpty());

    BufferedImage revision = ImageIO.read(document.head().payload);
    // A counter-clockwise quarter turn swaps the sides: a 200x100 image becomes 100 wide and 200
    // high.
    assertEquals(100, revision.getWidth());
    assertEquals(200, revision.getHeight());
    // In the turned image, the old right edge (x=199) becomes the top row. So (50, 20) falls in
    // the old blue half and (50, 180) in the old red half.
    assertTrue("the right half (blue) is now on top", isBlue(revision.getRGB(50, 20)));
    assertTrue("the left half (red) is now at the bottom", isRed(revision.getRGB(50, 180)));
    // The first revision keeps the original 200-pixel width, so the edit was added as a revision
    // rather than replacing it.
    assertEquals(200, ImageIO.read(document.revisions.get(0).payload).getWidth());
  }

  @Test
  public void undoStepsBackAndRedoForwardInTheEditorsHistory() {
    // A bare state handler with a fresh settings list; no activity is needed to drive the history.
    StateHandler state = new StateHandler(new SettingsList());
    HistoryState history = state.getStateModel(HistoryState.class);
    TransformSettings transform = state.getSettingsModel(TransformSettings.class);
    // As a tool does: its start is kept one level below, each change is a step on its level.
    history.addHistoryStateIfMissing(0, TransformSettings.class);
    transform.setRotation(90);
    // Records rotation 90 as the first level-1 step; the second call below records 180.
    history.createHistory(1, TransformSettings.class);
    transform.setRotation(180);
    history.createHistory(1, TransformSettings.class);

    // Undo on level 1 goes back to the step before the latest (90), and redo goes forward to 180
    // again.
    history.undo(1);
    assertEquals(90f, transform.getRotation(), 0f);
    history.redo(1);
    assertEquals(180f, transform.getRotation(), 0f);
  }

  @Test
  public void editorListenersLeftByAFailingCallbackStayOpenToOtherThreads() throws Exception {
    WeakCallSet<Object> listeners = new WeakCallSet<Object>() {};
    Object first = new Object();
    Object second = new Object();
    listeners.add(first);
    listeners.add(second);
    try {
      for (Object listener : listeners) {
        // The loop throws on the first element, so the iteration is left without ever reaching its
        // end.
        throw new IllegalStateException("callback failed for " + listener);
      }
    } catch (IllegalStateException expected) {
      // The dispatch ends at the first listener.
    }

    Thread other = new Thread(() -> listeners.remove(second));
    // Made a daemon, so a thread still blocked at the end cannot keep the test JVM alive.
    other.setDaemon(true);
    other.start();
    // Waits at most 2 s; if remove has not returned by then, the thread is still alive and the
    // assertion fails.
    other.join(2000);
    assertFalse("another thread still waits for the listener set", other.isAlive());
  }

  private static File redLeftBlueRight(String name, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        // With width 200, columns 0 to 99 are red and 100 to 199 blue.
        image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
      }
    }
    File file = new File(Files.createTempDirectory("photos").toFile(), name);
    // JPEG encoding is lossy and shifts colours slightly, which is why isRed and isBlue test with
    // thresholds rather than exact values.
    ImageIO.write(image, "jpg", file);
    return file;
  }

  private static boolean isRed(int rgb) {
    // Red means a red channel above 200 and a blue channel below 60; the margins absorb
    // compression drift.
    return ((rgb >> 16) & 0xff) > 200 && (rgb & 0xff) < 60;
  }

  private static boolean isBlue(int rgb) {
    return (rgb & 0xff) > 200 && ((rgb >> 16) & 0xff) < 60;
  }

  /** Clicks the view under the group that shows the text. */
  private static void clickText(View view, String text) {
    View found = find(view, text);
    assertNotNull("no view shows " + text, found);
    found.performClick();
    idle();
  }

  /** The view showing the text, or null. */
  static View find(View view, String text) {
    // contentEquals compares the shown characters regardless of the CharSequence type. The search
    // is depth-first, and the first match in child order wins.
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void idle() {
    // Runs the tasks already queued on the main looper, but not work running on other threads.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (downloads and exports run on their own threads). */
  private static void await(String what, BooleanSupplier condition) throws InterruptedException {
    // 300 rounds of 50 ms sleep give other threads about 15 s of real time before the wait fails.
    for (int i = 0; i < 300; i++) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Does what the system does: hands each UploadService start to the one running service. */
  private void runUploadsUntil(BooleanSupplier condition) throws InterruptedException {
    // The condition is checked before each round, so no start is delivered once it holds. 300
    // rounds of 100 ms allow about 30 s.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      idle();
      uploadService = CloudAccount.deliverUploadServiceStarts(uploadService);
      Thread.sleep(100);
    }
    // Checked once more, because the condition may have become true during the last round's sleep.
    assertTrue("the revision was not uploaded", condition.getAsBoolean());
  }
}
