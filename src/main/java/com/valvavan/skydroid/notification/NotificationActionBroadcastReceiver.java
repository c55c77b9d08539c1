/*
 * Handles three notification actions that arrive as broadcasts. Delete clears stored notification
 * state, launch-home opens MainActivity and dismisses the notification, and reply posts the text
 * typed into the notification as a comment. For a reply, createReplyIntent puts the notification,
 * document and view ids into extras, and handleReply reads them with the RemoteInput text.
 * postComment then fetches the DocumentItem asynchronously, adds the comment through the session's
 * operations manager and waits on the task. The result comes back through
 * AsyncCommentTaskListener, which shows a toast, dismisses the notification and, on success,
 * publishes an optimistic comment event and logs analytics.
 */
package com.valvavan.skydroid.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.widget.Toast;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidIdleController;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.CommentAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.OptimisticCommentEvent;
import com.valvavan.skydroid.comments.model.CommentDataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.UpLog;

import java.util.concurrent.ExecutionException;

import valvavan.comment.CommentId;
import valvavan.document.DocumentId;
import valvavan.tasks.AddCommentTask;
import valvavan.views.ViewId;

/**
 *
 * This is a {@link BroadcastReceiver} used to handle user actions on (external) notification
 * features (e.g. text reply).
 *
 */
@SuppressWarnings("JavadocReference")
public class NotificationActionBroadcastReceiver extends BroadcastReceiver {
  /** Timeout in ms for the reply action */
  private static final int REPLY_TIMEOUT_MS = 30000;

  private static final String TAG = "NotificationActionBroadcastReceiver";

  /**
   * onReceive compares the intent action against these strings; an intent whose action matches
   * none of them is ignored.
   */
  public static final String ACTION_LAUNCH_HOME = "com.valvavan.notification.launch.HOME";
  public static final String ACTION_DELETE = "com.valvavan.notification.DELETE";

  public static final String ACTION_REPLY = "com.valvavan.notification.REPLY";

  // Bundle keys for the reply action
  private static final String EXTRA_NOTIFICATION_ID = "extras_notification_id";
  /**
   * createReplyIntent writes these keys and handleReply reads them back, so both sides must keep
   * using the same strings.
   */
  private static final String EXTRA_DOCUMENT_ID = "extras_document_id";
  private static final String EXTRA_VIEW_ID = "extras_view_id";

  /**
   * Every reply handled by this receiver instance fetches its DocumentItem through this fetcher.
   */
  private DocumentItemFetcher documentItemFetcher = new DocumentItemFetcher();

  @Override
  public void onReceive(Context context, Intent intent) {
    // Extra missing yields 0, which the code treats as no specific notification.
    int notifId = intent.getIntExtra("gcm_notif_id", 0);

    final String action = intent.getAction();

    if (ACTION_DELETE.equals(action)) {
      // A non-zero id clears only the setting keyed by its decimal string (id 42 clears "42"); id
      // 0 drains all stored notifications instead.
      if (notifId != 0) {
        SkydroidSettings.getInstance().clearSetting("" + notifId);
      } else {
        SkydroidSettings.getInstance().drainStoreNotifications();
      }
    } else if (ACTION_LAUNCH_HOME.equals(action)) {
      // then launch the home activity
      startHomeActivity(context, intent, MainActivity.class);
      // and finally dismiss the notification
      dismissNotification(context, notifId);
    } else if (ACTION_REPLY.equals(action)) {
      handleReply(context, intent);
    }
  }

  /**
   * Does nothing for id 0; otherwise the settings entry and the system notification are both
   * removed under the same id, so the two must coincide.
   */
  private void dismissNotification(Context context, int gcmId) {
    if (gcmId != 0) {
      SkydroidSettings.getInstance().clearSetting("" + gcmId);
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(gcmId);
    }
  }

  private void startHomeActivity(Context context, Intent intent, Class<?> homeActivityClass) {
    final Intent homeIntent = new Intent(context, homeActivityClass);
    homeIntent.putExtras(intent.getExtras());
    // NEW_TASK is needed to start an activity from a receiver context; combined with CLEAR_TASK it
    // clears any existing task, so MainActivity becomes its root.
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(homeIntent);
    // Collapses the notification shade so the launched activity is visible.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
  }

  /**
   * At most one of these is called per reply, and neither is called if the DocumentItem could not
   * be fetched.
   */
  private interface AsyncCommentTaskListener {
    void onSuccess(CommentId commentId, DocumentItem documentItem);

    void onFailure();
  }

  private void postComment(DocumentId documentId,
                           ViewId viewId,
                           String comment,
                           AsyncCommentTaskListener asyncCommentTaskListener) {
    documentItemFetcher.fetchDocumentItemAsync(documentId, viewId, null, (documentItem,
                                                                          session) -> {
      // Only a warning is logged here, so the user gets no result toast and the notification
      // stays.
      if (documentItem == null) {
        UpLog.warn(TAG, "not able to proceed with posting a comment since DocumentItem is null");
      } else {
        AddCommentTask addCommentTask = session.getOperationsManager().addComment(viewId,
                                                                                         documentItem, comment);
        SkydroidIdleController.getInstance().setTaskProcessorBusy();

        // The id is read before waiting so it is available for the optimistic event in onSuccess.
        CommentId commentId = addCommentTask.getCommentId();
        try {
          // Blocks the fetch callback's thread for up to REPLY_TIMEOUT_MS; onSuccess runs only if
          // this returns without throwing.
          addCommentTask.awaitCompletion(REPLY_TIMEOUT_MS);
          asyncCommentTaskListener.onSuccess(commentId, documentItem);
        } catch (ExecutionException e) {
          // waiting failed: cancel the task unless already cancelled and report the failure
          UpLog.warn(TAG, "exception: add comment task has caught an exception:", e);
          // If the task was already cancelled, onFailure is not called, so no failure toast is
          // shown.
          if (!addCommentTask.isCancelled()) {
            addCommentTask.cancel();
            asyncCommentTaskListener.onFailure();
          }
        }
      }
    });
  }

  /**
   * replyText is null when the intent carries no RemoteInput result, and a missing extras bundle
   * makes the whole method a no-op.
   */
  private void handleReply(final Context context, Intent intent) {
    final String replyText = getReplyText(intent);
    final Bundle extras = intent.getExtras();
    if (extras != null) {
      // A missing key reads as 0, which turns every later dismissNotification call into a no-op.
      final int notificationId = extras.getInt(EXTRA_NOTIFICATION_ID);
      final String documentId = extras.getString(EXTRA_DOCUMENT_ID);
      final String viewId = extras.getString(EXTRA_VIEW_ID);

      // Check if network connectivity is available
      if (NetworkStateReceiver.isNetworkConnected(context)) {
        // Shown on the receiver's thread before posting starts, so the user sees feedback while
        // the fetch and wait run.
        Toast.makeText(context, context.getString(R.string.push_notification_reply_pending), Toast.LENGTH_SHORT).show();

        // Both ids must be present; otherwise a failure toast is shown but the notification is not
        // dismissed.
        if (documentId != null && viewId != null) {
          postComment(DocumentId.fromString(documentId),
                      ViewId.fromString(viewId),
                      replyText,
                      new AsyncCommentTaskListener() {
                        @Override
                        public void onSuccess(CommentId commentId, DocumentItem documentItem) {
                          // This runs on the document fetch's background thread rather than the
                          // receiver's thread, so the toast is posted to the UI thread.
                          UiThreadHelper.getInstance().post(() ->
                          Toast.makeText(context,
                              context.getString(R.string.push_notification_reply_success),
                              Toast.LENGTH_LONG).show());
                          dismissNotification(context, notificationId);
                          // Publishing the comment with its id lets listeners show the reply
                          // before any server refresh.
                          SkydroidEventBus.getInstance().publishAsync(new OptimisticCommentEvent(commentId, documentItem, replyText));
                          SkydroidValvavan.doWithSession((session, args) -> {
                            ViewInfoItem viewInfoItem;
                            int viewShareCount = 0;
                            viewInfoItem = session.getViewInfoCache().getViewInfo(
                                documentItem.getViewId());
                            if (viewInfoItem != null) {
                              // The count is the number of user ids plus one (3 ids give 4); it
                              // stays 0 when the view is not in the cache.
                              viewShareCount = viewInfoItem.getUserIds().size() + 1;
                            }
                            CommentDataArray commentArray = new CommentDataArray(ViewId.fromString(viewId), documentItem);
                            CommentAnalytics.logAddComment(documentItem, replyText.length(), commentArray.childrenCount(),
                                    viewShareCount, AbstractAnalyticsEvent.Source.ACTIVITY);
                            return null;
                          });
                        }

                        @Override
                        public void onFailure() {
                          UiThreadHelper.getInstance().post(() ->
                          Toast.makeText(context,
                              context.getString(R.string.push_notification_reply_failed),
                              Toast.LENGTH_LONG).show());
                          // A failed reply also removes the notification, so the user must reply
                          // again from inside the app.
                          dismissNotification(context, notificationId);
                        }
                      });
        } else {
          Toast.makeText(context, context.getString(R.string.push_notification_reply_failed), Toast.LENGTH_LONG).show();
        }
      } else {
        // Offline replies are not queued: the user gets a toast, the notification is dismissed and
        // nothing is posted.
        Toast.makeText(context, context.getString(R.string.push_notification_reply_network_disconnected), Toast.LENGTH_LONG).show();
        dismissNotification(context, notificationId);
      }
    }
  }

  /**
   * Builds an explicit intent aimed at this receiver. Note that viewId comes before documentId in
   * the parameters, but each is stored under its own key.
   */
  public static Intent createReplyIntent(Context context, int notificationId, String viewId, String documentId) {
    final Intent intent = new Intent(context, NotificationActionBroadcastReceiver.class);
    intent.setAction(ACTION_REPLY);
    final Bundle bundle = new Bundle();
    bundle.putInt(EXTRA_NOTIFICATION_ID, notificationId);
    bundle.putString(EXTRA_DOCUMENT_ID, documentId);
    bundle.putString(EXTRA_VIEW_ID, viewId);
    intent.putExtras(bundle);
    return intent;
  }

  /**
   * The RemoteInput attached to the notification must use the key "reply_message"; if there are no
   * results or the key is absent, null is returned.
   */
  private String getReplyText(Intent intent) {
    Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
    if (remoteInput != null) {
      CharSequence response = remoteInput.getCharSequence("reply_message");
      if (response != null) {
        return response.toString();
      }
    }
    return null;
  }
}
