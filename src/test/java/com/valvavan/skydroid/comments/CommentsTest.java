package com.valvavan.skydroid.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.view.CommentReplyFieldView;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.view.CommentBottomSheet;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.comments.view.CommentSheetView;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.upload.CloudAccount;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A comment posted in a photo's comment sheet is listed there and in the activity feed; a
 * reply typed in the feed is posted.
 */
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
    ContentFixture.tap(sheetView.findViewById(R.id.progressImageButton));

    ContentFixture.await("the comment in the sheet", () -> shows(window, "Lovely light"));
    assertTrue(((EditText) sheetView.findViewById(R.id.commentInputField)).getText().length() == 0);

    sheet.hideSheet();
    AppLauncher.Host.idle();
    Fragment feed = ContentFixture.openTab(main, R.id.tab_flow);
    ContentFixture.await("the comment in the feed",
        () -> scrolledUntil(feed, () -> shows(feed.getView(), "Lovely light")));
  }

  @Test
  public void aReplyTypedUnderACommentInTheFeedIsPosted() throws Exception {
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("dock.jpg", 40, 30));
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) ->
        valvavan.getOperationsManager().addComment(photo.getViewId(), photo, "Calm water"));
    MainActivity main = ContentFixture.startMain();
    Fragment feed = ContentFixture.shownFragment(main);
    // The comment and its reply field end the comment's card, below the photo: scroll down to them.
    ContentFixture.await("the comment in the feed",
        () -> scrolledUntil(feed, () -> shows(feed.getView(), "Calm water")));
    ContentFixture.await("the comment's reply field", () -> scrolledUntil(feed,
        () -> !ContentFixture.all(feed.getView(), CommentReplyFieldView.class).isEmpty()));

    CommentReplyFieldView reply = ContentFixture.all(feed.getView(), CommentReplyFieldView.class).get(0);
    reply.getUpMultiLineEditText().requestFocus();
    reply.getUpMultiLineEditText().setText("Agreed");
    // The field may have just come into the list under the bottom bar: scroll it into view.
    ContentFixture.tapOnScreen(reply.findViewById(R.id.progressImageButton));
    // The reply joins the card's comments and a new card of its own: look through the feed for it.
    ContentFixture.await("the reply in the feed",
        () -> scrolledUntil(feed, () -> shows(feed.getView(), "Agreed")));
  }

  @Test
  public void aBlankCommentIsNotSent() throws Exception {
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("jetty.jpg", 40, 30));
    MainActivity main = ContentFixture.startMain();
    CommentSheetView sheetView = CommentSheetView.newInstance(main, photo.getViewId(), photo,
        CategoryGroup.PHOTOS_AND_VIDEOS, false);

    ((EditText) sheetView.findViewById(R.id.commentInputField)).setText("   ");
    assertFalse(sheetView.findViewById(R.id.progressImageButton).isEnabled());
    // The keyboard's Done key sends even while the button is disabled.
    ((EditText) sheetView.findViewById(R.id.commentInputField)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Sending clears the field; a blank draft stays as typed.
    assertEquals("   ", ((EditText) sheetView.findViewById(R.id.commentInputField)).getText().toString());
  }

  @Test
  public void anOverLongReplyStaysUnsendableWhenItsFieldIsShownAgain() throws Exception {
    MainActivity main = ContentFixture.startMain();
    ViewGroup content = main.findViewById(android.R.id.content);
    CommentReplyFieldView reply = new CommentReplyFieldView(main);
    content.addView(reply);
    View send = reply.findViewById(R.id.progressImageButton);
    reply.getUpMultiLineEditText().setText("Agreed");
    assertTrue(send.isEnabled());

    char[] tooLong = new char[main.getResources().getInteger(R.integer.comment_msg_limit)];
    Arrays.fill(tooLong, 'a');
    reply.getUpMultiLineEditText().setText(new String(tooLong));
    // The feed recycles the field: it leaves the window and comes back with its text.
    content.removeView(reply);
    content.addView(reply);
    assertFalse(send.isEnabled());
  }

  /**
   * Whether the feed shows what is looked for; if not, scrolls down by a quarter of the list, and
   * from the end back to the top, as a user looks through the feed for a card's comments.
   */
  private static boolean scrolledUntil(Fragment feed, BooleanSupplier shown) {
    if (shown.getAsBoolean()) {
      return true;
    }
    RecyclerView list = ContentFixture.list(feed);
    if (list.canScrollVertically(1)) {
      list.scrollBy(0, list.getHeight() / 4);
    } else {
      list.scrollToPosition(0);
    }
    return false;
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
