/*
 * Checks the pager's revert task against the local cloud. It uploads a note, then replaces its
 * content through the session's operations manager, so the cloud record holds two revisions. It
 * then runs the revert task on the app's executor and polls until a third revision appears. The
 * newest revision's payload must equal the first upload byte for byte, so revert adds a revision
 * rather than removing the edit.
 */
package com.valvavan.skydroid.preview;

import static org.junit.Assert.assertArrayEquals;
import com.valvavan.skydroid.data.ContentFixture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.base.Optional;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.upload.CloudAccount;
import com.valvavan.skydroid.worker.SkydroidExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.engine.Cloud;
import standin.engine.Ids;
import valvavan.activityfeed.ActivityContext;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;

/**
 * Revert to original: the pager's revert task makes the document's first content its
 * newest revision again (the task lives in SingleFilePagerView, so this test sits in its package).
 */
@RunWith(RobolectricTestRunner.class)
public class RevertToOriginalTest {

  @Test
  public void revertMakesTheOriginalContentTheNewestRevision() throws Exception {
    ContentFixture.signedInAccount();
    File original = file("note.txt", "the original");
    DocumentItem item = CloudAccount.upload(original);
    // The cloud record is looked up from the item's hex id, so revisions can be counted and read
    // directly.
    Cloud.Document document = CloudAccount.CLOUD.cloud.document(Ids.parse(item.getDocumentIdAsHexString()));

    File edited = file("note.txt", "an edited version");
    // Runs inside the session; any exception from the update is rethrown as an AssertionError so
    // that it fails the test.
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      ActivityContext.Upload upload = valvavan.getActivityContextFactory().createUpload(
          ActivityContext.FileCategory.FILE, UploadGroupId.generate(), UploadType.FOREGROUND,
          ImportSourceType.MANUAL, 1, edited.length(), true, true);
      try {
        // Waits up to 20 seconds for the content update, so the revision count below is settled.
        valvavan.getOperationsManager().updateDocumentContent(edited, null, item.getUpDocument(),
            Optional.of(item.getViewId()), false, upload, null).awaitCompletion(20_000);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      return null;
    });
    // The upload plus the update make two revisions.
    assertEquals(2, document.revisions.size());

    new SingleFilePagerView.RevertDocumentSkydroidTask(item).executeOnExecutor(SkydroidExecutors.getExecutor());
    // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper on each pass so
    // that work the task posts there can run.
    for (int i = 0; i < 200 && document.revisions.size() < 3; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    assertEquals(3, document.revisions.size());
    assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(document.head().payload.toPath()));
  }

  /**
   * Each call writes into its own temp directory, so both note.txt files can exist side by side.
   */
  private static File file(String name, String content) throws Exception {
    File file = new File(Files.createTempDirectory("notes").toFile(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes("UTF-8"));
    }
    return file;
  }
}
