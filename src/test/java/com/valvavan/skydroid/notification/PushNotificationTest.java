/*
 * Feeds the messaging service a Firebase message intent whose extras carry a new-comment payload
 * built from a real uploaded document. The test polls the shadow notification manager for the
 * notification, then checks its text and Reply action. Sending the action's pending intent with a
 * RemoteInput result posts the reply, and a comment query on the document is polled until that
 * text appears. A second test starts the instance-ID service and polls the settings until they
 * match the current token. The polling helpers idle the main looper and sleep 100 ms between
 * checks, up to 300 times (about 30 seconds).
 */
package com.valvavan.skydroid.notification;

import static org.junit.Assert.assertEquals;
import com.valvavan.skydroid.data.ContentFixture;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.CloudAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valvavan.comment.CommentQuery;
import valvavan.comment.CommentQueryResult;
import valvavan.tasks.AddCommentTask;

/**
 * Push: a new-comment message from the server shows "author: text" with a Reply action, and
 * replying from the notification posts the comment; the device's push token is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

  /**
   * Application context used to resolve strings, the notification manager and the cache directory
   * for the uploaded file.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void commentPushShowsTheCommentAndItsReplyIsPosted() throws Exception {
    ContentFixture.signedInAccount();
    // Uploads a file and adds one comment; the payload below points at this document's ids.
    DocumentItem item = documentWithComment("Looks great");

    Map<String, String> data = new HashMap<>();
    data.put("title", "New comment");
    // Document, revision and view ids are sent as Base64 of their bytes; sender and recipient are
    // both the signed-in user's id.
    data.put("extras", new JSONObject()
        .put("type", NotificationType.NEW_COMMENT.getValue())
        .put("doc_id", base64(item.getUpDocument().getDocumentId().getBytes(true)))
        .put("rev_id", base64(item.getUpDocument().getRevisionId().getBytes(true)))
        .put("view_id", base64(item.getViewId().getBytes(true)))
        .put("recipient_id", userId())
        .put("sender_id", userId())
        .put("sender_name", "Grace")
        .put("view_name", "Home").toString());
    // Each key/value pair becomes a string extra on the intent the service is started with.
    Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
    for (Map.Entry<String, String> entry : data.entrySet()) {
      message.putExtra(entry.getKey(), entry.getValue());
    }
    // Creates the service and delivers the message through onStartCommand with start id 1.
    Robolectric.buildService(UpFirebaseMessagingService.class, message).create().startCommand(0, 1);

    Notification notification = awaitNotification();
    // The expected text comes from the same format resource, with the sender name and comment
    // body, so it follows changes to that resource.
    assertEquals(app.getString(com.valvavan.skydroid.R.string.push_notification_formatted_comment, "Grace", "Looks great"),
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Action 0 must exist; awaitNotification already chose a notification that has at least one
    // action.
    NotificationCompat.Action reply = NotificationCompat.getAction(notification, 0);
    assertNotNull(reply);

    Intent fillIn = new Intent();
    Bundle results = new Bundle();
    results.putCharSequence(UpFirebaseMessagingService.REPLY_MESSAGE_KEY, "Thanks!");
    // Attaches the reply text to the fill-in intent under the service's reply key, which is what
    // the system does when a user types a reply.
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
    reply.getActionIntent().send(app, 0, fillIn);
    // Runs the main-thread work queued by sending the pending intent.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(awaitComment(item, "Thanks!"));
  }

  @Test
  public void firebaseTokenRefreshRegistersThePushToken() throws Exception {
    ContentFixture.signedInAccount();
    Robolectric.buildService(UpFirebaseInstanceIDService.class,
        new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)).create().startCommand(0, 1);
    // The expected token is read from FirebaseInstanceId for the app's sender id and the FCM
    // scope.
    assertTrue(awaitRegisteredToken(FirebaseInstanceId.getInstance().getToken(NotificationUtils.SENDER_ID, "FCM")));
  }

  /** True once the app has stored the token, which it does when the cloud accepted its registration. */
  private static boolean awaitRegisteredToken(String token) throws InterruptedException {
    // Up to 300 checks 100 ms apart; the final check, outside the loop, gives the result.
    for (int i = 0; i < 300 && !SkydroidSettings.getInstance().matchesFcmToken(token); i++) {
      Thread.sleep(100);
    }
    return SkydroidSettings.getInstance().matchesFcmToken(token);
  }

  private static String base64(byte[] bytes) {
    // NO_WRAP keeps the Base64 text on one line with no trailing newline.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static long userId() {
    // Reads the session user's id as a long.
    return SkydroidValvavan.doWithSession((valvavan, args) -> valvavan.getUserId().getValue());
  }


  /** A file uploaded to the home view through the app's session, with one comment on it. */
  private DocumentItem documentWithComment(String text) throws Exception {
    File file = new File(app.getCacheDir(), "notes.txt");
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write("meeting notes".getBytes("UTF-8"));
    }
    // Uploads the file through the app's session; the comment is added to the returned item.
    DocumentItem item = CloudAccount.upload(file);
    // The comment task is awaited off the main thread for up to 20 seconds; an execution failure
    // becomes an AssertionError.
    CloudAccount.offMainThread(() -> SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      AddCommentTask comment = valvavan.getOperationsManager().addComment(item.getViewId(), item, text);
      try {
        comment.awaitCompletion(20_000);
      } catch (java.util.concurrent.ExecutionException e) {
        throw new AssertionError(e);
      }
      return null;
    }));
    return item;
  }

  private Notification awaitNotification() throws InterruptedException {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Returns the first posted notification with at least one action, or fails after 300 rounds.
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Notification notification : shadowOf(manager).getAllNotifications()) {
        if (NotificationCompat.getActionCount(notification) > 0) {
          return notification;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no comment notification");
  }

  private boolean awaitComment(DocumentItem item, String text) throws Exception {
    for (int i = 0; i < 300; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      // The query runs off the main thread; a null result is treated as not found.
      Boolean found = CloudAccount.offMainThread(() -> SkydroidValvavan.doWithSession((valvavan, args) -> {
        for (CommentQueryResult comment : CommentQuery.forViewAndDocument(item.getViewId(), item.getUpDocument())
            .buildQuery(valvavan.getSession()).fetchDefault()) {
          if (text.equals(comment.getBody())) {
            return true;
          }
        }
        return false;
      }));
      if (found != null && found) {
        return true;
      }
      // Waits between polls so the reply's upload can complete.
      Thread.sleep(100);
    }
    return false;
  }
}
