package com.valvavan.skydroid.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.comments.view.CommentBottomSheet;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.comments.view.CommentSheetView;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.upload.CloudAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 11: a comment posted in a photo's comment sheet is listed there and in the activity feed. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CommentsTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void aCommentPostedOnAPhotoIsListedInItsSheetAndInTheFeed() throws Exception {
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("lighthouse.jpg", 40, 30));
    MainActivity main = ContentFixture.startMain();

    CommentBottomSheet sheet = CommentBottomSheet.newInstance(main, photo.getViewId(), photo,
        CategoryGroup.PHOTOS_AND_VIDEOS, null, false);
    sheet.show(main.getSupportFragmentManager(), null);
    AppLauncher.Host.idle();
    View window = sheet.getDialog().getWindow().getDecorView();
    CommentSheetView sheetView = ContentFixture.all(window, CommentSheetView.class).get(0);
    sheetView.start();
    ((EditText) sheetView.findViewById(R.id.commentInputField)).setText("  Lovely light ");
    sheetView.findViewById(R.id.progressImageButton).performClick();

    ContentFixture.await("the comment in the sheet", () -> shows(window, "Lovely light"));
    assertTrue(((EditText) sheetView.findViewById(R.id.commentInputField)).getText().length() == 0);

    sheet.hideSheet();
    AppLauncher.Host.idle();
    Fragment feed = ContentFixture.openTab(main, R.id.tab_flow);
    ContentFixture.await("the comment in the feed", () -> shows(feed.getView(), "Lovely light"));
  }

  @Test
  public void aBlankCommentIsNotSent() throws Exception {
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("jetty.jpg", 40, 30));
    MainActivity main = ContentFixture.startMain();
    CommentSheetView sheetView = CommentSheetView.newInstance(main, photo.getViewId(), photo,
        CategoryGroup.PHOTOS_AND_VIDEOS, false);

    ((EditText) sheetView.findViewById(R.id.commentInputField)).setText("   ");
    assertFalse(sheetView.findViewById(R.id.progressImageButton).isEnabled());
    sheetView.findViewById(R.id.progressImageButton).performClick();
    // Sending clears the field; a blank draft stays as typed.
    assertEquals("   ", ((EditText) sheetView.findViewById(R.id.commentInputField)).getText().toString());
  }

  private static boolean shows(View root, String text) {
    for (CommentItemView item : ContentFixture.all(root, CommentItemView.class)) {
      if (text.contentEquals(((TextView) item.findViewById(R.id.commentBodyView)).getText())) {
        return true;
      }
    }
    return false;
  }
}
