/*
 * Draws a 200×100 JPEG whose left half is red and right half blue, opens it in the photo editor
 * activity through the builder's start intent, picks the crop tool and the 1:1 ratio by the text
 * their list entries show, saves, and checks the exported image. The test runs under Robolectric
 * with native graphics, so the drawing, JPEG encoding and decoding are real. Each UI step is
 * followed by draining the main looper, because clicks and export post work there. The save step
 * waits in a bounded poll until the activity finishes.
 */
package com.valvavan.skydroid.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import java.util.EnumSet;
import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.ui.activities.PhotoEditorActivity;
import ly.img.android.ui.activities.PhotoEditorBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's crop rule: a fixed 1:1 ratio picked in the crop tool exports the largest centred
 * square of the image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorCropTest {

  /**
   * Application context from Robolectric, used to initialise the editor library and as the owner
   * of the files directory that holds the source and the export.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aSquareRatioExportsTheCentredSquare() throws Exception {
    PESDK.init(app, "PESDK_LICENSE");
    // The test begins behind the editor's licence check, which the stand-in never passes.
    PESDK.enableFeaturesForTest(EnumSet.of(Feature.TRANSFORM));
    // The source photo and the export share this folder, which is why the export directory below
    // reuses its path; the mkdirs result is ignored, so an existing folder is simply reused.
    File folder = new File(app.getFilesDir(), "edit");
    folder.mkdirs();
    File photo = new File(folder, "dunes.jpg");
    Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(source);
    canvas.drawColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    // The red square covers x 0–99 and the rest stays blue. The largest centred square of 200×100
    // spans source x 50–149, so export x 10 maps to source x 60 (red) and export x 90 maps to
    // source x 140 (blue), which the final pixel checks rely on.
    canvas.drawRect(0, 0, 100, 100, red);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // JPEG at quality 95 blurs colours near the red/blue edge at export x 50, so the checks use
      // thresholds and sample well away from it.
      source.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    SettingsList settings = new SettingsList();
    // Loads the drawn photo and exports into the same folder with the result_ prefix; the path of
    // the written file comes back in the editor's result intent.
    settings.getSettingsModel(EditorLoadSettings.class).setImageSourcePath(photo.getPath(), true)
        .getSettingsModel(EditorSaveSettings.class).setExportDir(folder.getPath()).setExportPrefix("result_")
        .setSavePolicy(EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT);
    // A plain host activity is needed for startActivityForResult. Robolectric records the start
    // instead of running it, so the intent is pulled back from the shadow and the editor is built
    // with it.
    Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
    new PhotoEditorBuilder(caller).setSettingsList(settings).startActivityForResult(caller, 3);
    Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
    PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
    // Runs the editor's posted setup so the option list exists before the first click.
    idle();

    // The crop tool is found by its localized label in the main option list; after the click, the
    // current tool's panel holds the ratio list searched next.
    click(editor.findViewById(R.id.optionList), editor.getString(R.string.imgly_tool_name_crop));
    View ratios = editor.getStateHandler().getStateModel(EditorMenuState.class).getCurrentTool().getPanelView()
        .findViewById(R.id.optionList);
    click(ratios, "1:1");
    editor.findViewById(R.id.imglySaveButton).performClick();
    // Polls up to 200 times, 20 ms apart (about four seconds). Idling each round runs whatever the
    // save posts back to the main thread; a timeout falls through to the result-code assert.
    for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
      Thread.sleep(20);
      idle();
    }

    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    Bitmap square;
    try (java.io.InputStream in = new java.io.FileInputStream(shadowOf(editor).getResultIntent().getStringExtra("RESULT_IMAGE_PATH"))) {
      square = BitmapFactory.decodeStream(in);
    }
    // 100×100 shows that the crop took the shorter side, the height, as the square's side.
    assertEquals(100, square.getWidth());
    assertEquals(100, square.getHeight());
    // The left sample must read red and the right sample blue; the ranges allow for JPEG colour
    // drift.
    assertTrue(Color.red(square.getPixel(10, 50)) > 200 && Color.blue(square.getPixel(10, 50)) < 60);
    assertTrue(Color.blue(square.getPixel(90, 50)) > 200 && Color.red(square.getPixel(90, 50)) < 60);
  }

  /**
   * Looks up the view under root that shows the text, failing with that text in the message when
   * none is found. It clicks the view, or its parent if the view itself isn't clickable, then
   * drains the looper so the click's effects apply.
   */
  private static void click(View root, String text) {
    View found = EditPhotoTest.find(root, text);
    assertNotNull("no view shows " + text, found);
    // A list entry takes the click on its item view.
    View target = found.isClickable() ? found : (View) found.getParent();
    target.performClick();
    idle();
  }

  /**
   * Runs every task queued on the main looper now; Robolectric's paused looper would otherwise
   * leave posted work undone.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
