/*
 * Receives Firebase Cloud Messaging data messages and turns the ones the server sends into Android
 * notifications for the signed-in user. onMessageReceived parses the payload into
 * NotificationData. It drops Mixpanel payloads and messages addressed to another user, takes a
 * timed partial wake lock, and hands off to handleNotification. That method looks up the related
 * DocumentItem and, for comments, the comment text, then calls postNotification. postNotification
 * keys each notification by view, or by view plus document for comments, merges it with earlier
 * stored messages under that key, and picks a builder by API level. The wakeLock field is shared
 * across messages and guarded by synchronizing on the service instance.
 */
package com.valvavan.skydroid.notification;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.valvavan.fw.IdHelper;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.SkydroidIdleController;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.ActivityFeedLoader;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.util.Base64Utils;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;
import com.valvavan.util.UpLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.views.ViewId;

public class UpFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "UpFirebaseMessagingService";

    /**
     * Intent extra keys written into the launch and delete intents. NOTIFICATION_ID_BASE is the
     * offset added to every hash-derived notification id.
     */
    public static final String NOTIFICATION_ID_KEY = "gcm_notif_id";
    public static final String NOTIFICATION_TYPE_KEY = "gcm_notif_type";
    public static final int NOTIFICATION_ID_BASE = 7337;
    static final String REPLY_MESSAGE_KEY = "reply_message";
    /**
     * 3 * 8000 = 24000 ms. The wake lock lets go by itself after this long even if the completion
     * callback never runs.
     */
    private static final int WAKE_LOCK_TIMEOUT_MS = 3 * 8000;

    private static final String EXTRAS_KEY = "extras";
    private static final String TITLE_KEY = "title";

    /**
     * The mere presence of this key marks a payload as Mixpanel, and its value becomes the
     * message.
     */
    private static final String MIXPANEL_MESSAGE_KEY = "mp_message";
    private static final int NOTIFICATION_SOURCE_LEGACY = 2;
    private static final int NOTIFICATION_SOURCE_MIXPANEL = 1;
    private static final int NOTIFICATION_SOURCE_SERVER = 2;
    @IntDef({NOTIFICATION_SOURCE_LEGACY, NOTIFICATION_SOURCE_MIXPANEL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationSource {}

    /**
     * Requested width and height passed to loadThumbnailBitmap for the large-icon thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Assigned in postNotification and showStandaloneNotification. createChannelBuilder reads it,
     * so that method must only be called after postNotification has set it.
     */
    private NotificationManager notificationManager;
    private final DocumentItemFetcher documentItemFetcher = new DocumentItemFetcher();
    private final CommentFetcherController commentFetcherController = CommentFetcherController.getInstance();
    /**
     * Lock belonging to the most recent server message. It is read and written only inside
     * synchronized(this) blocks or synchronized methods.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        /*
         * Check if message contains a data payload.
         */
        Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload are ignored, so only data messages ever produce a
        // notification.
        if(data.isEmpty()) {
            return;
        }

        final NotificationData notificationData = NotificationData.constructWith(data);
        switch(notificationData.notificationSource) {
            case NOTIFICATION_SOURCE_MIXPANEL: {
                // Skip Mixpanel Notifications
                break;
            }
            case NOTIFICATION_SOURCE_SERVER: {
                /*
                 * Drop any notification that is not addressed to the logged in user.
                 */
                if(!isRecipientCurrentUser(notificationData)) {
                    UpLog.warn(TAG, "received a notification for a logged out user, ignoring.");
                    return;
                }

                // Any earlier lock still held is released before the new one is taken, so the
                // field never holds more than one lock. The local copy lets the completion later
                // release exactly this message's lock.
                final PowerManager.WakeLock messageWakeLock;
                synchronized (this) {
                    releaseWakeLock(this.wakeLock);
                    this.wakeLock = acquireWakeLock(WAKE_LOCK_TIMEOUT_MS);
                    messageWakeLock = this.wakeLock;
                }
                // The lambda holds this message's lock. It releases it only if the field still
                // holds that lock, so a later message's lock and flag are left alone.
                handleNotification(notificationData, () -> releaseWakeLockIfCurrent(messageWakeLock));

                // reload the activity feed depending on the app state
                refreshActivityFeed();
                break;
            }
        }
    }

    /**
     * Returns true only when the payload's recipient_id equals the session user's id. A missing
     * recipient_id gives false, and so does a null result from doWithSession.
     */
    private boolean isRecipientCurrentUser(NotificationData notificationData) {
        final Long recipientId = notificationData.recipient_id;
        final Boolean isRecipientCurrentUser = SkydroidValvavan.doWithSession((session, args) ->
                    //noinspection ConstantConditions
                    recipientId != null && recipientId.equals(session.getUserId().getValue()));
        return isRecipientCurrentUser != null ? isRecipientCurrentUser : false;
    }

    /**
     * The feed is reloaded only while the app is backgrounded; in the foreground this does
     * nothing.
     */
    private void refreshActivityFeed() {
        final SkydroidAppState appState = SkydroidAppState.getInstance();
        if(appState.isBackgrounded()) {
            SkydroidValvavan.doWithSession((session, args) -> {
                ActivityFeedLoader.getInstance().loadFeed(session);
                return null;
            });
        }
    }

    /**
     * The completion is invoked once on every path, right after the show or post call returns. On
     * the comment path it is called from whichever listener callback fires.
     */
    private void handleNotification(NotificationData notificationData, DelegateCompletion completion) {
        final String message    = notificationData.message;
        final String decodedViewId = notificationData.getDecodedViewId();
        // A view_name in the payload wins. When it is empty or absent, a name is built from the
        // session's view and user caches.
        final String viewName = TextUtils.isEmpty(notificationData.view_name) ? resolveViewName(decodedViewId) : notificationData.view_name;
        final NotificationType notificationType = notificationData.getNotificationType();

        DocumentItem documentItem = null;
        // Notification types other than the three below leave documentItem null and fall through
        // to the plain notification at the final else.
        switch(notificationType) {
            case NEW_LOOP_NOTIFICATION: {
                final ViewId viewId = ViewId.fromString(decodedViewId);
                // New-loop notifications identify only a view, so the document, revision and last
                // argument are passed as null.
                documentItem = documentItemFetcher.fetchDocumentItem(null, viewId, null, null);
                break;
            }
            case NEW_LOOP_CONTENT_NOTIFICATION:
            case NEW_COMMENT: {
                // Content and comment notifications carry document, view and revision ids, all
                // converted from the payload with Base64Utils.base64ToHex before parsing.
                final DocumentId documentId = DocumentId.fromString(notificationData.getDecodedDocId());
                final ViewId viewId = ViewId.fromString(decodedViewId);
                final RevisionId revisionId = RevisionId.fromString(notificationData.getDecodedRevId());
                documentItem = documentItemFetcher.fetchDocumentItem(documentId, viewId, revisionId, null);
                break;
            }
            default: {}
        }
        if(documentItem != null) {
            if(NotificationType.NEW_COMMENT == notificationType) {
                final String commentTitle = getString(R.string.push_notification_new_comments_txt, viewName);
                // The anonymous listener below needs a final reference to the item.
                final DocumentItem docItem = documentItem;
                // The sender's name, the sender's hex id and the current time are passed along
                // with the item to look up the comment.
                commentFetcherController.fetchComment(documentItem, notificationData.sender_name, notificationData.getDecodedSenderId(), System.currentTimeMillis(), new CommentFetcherController.ControllerNotifyListener() {
                    @Override
                    public void onCommentFetched(final DisplayComment comment) {
                        // When a comment is found, the body becomes the formatted author and text
                        // and a reply action is offered. onNoComment falls back to the payload
                        // message with no reply action.
                        final String displayComment = getString(R.string.push_notification_formatted_comment, comment.getAuthorName(), comment.getText());
                        UpLog.debug(TAG, "Comment to Display in Notification [ " + displayComment + " ] ");
                        showDocumentNotification(docItem, notificationType, commentTitle, viewName, displayComment, true);
                        invokeCompletion(completion);
                    }

                    @Override
                    public void onNoComment() {
                        UpLog.warn(TAG, "Failed to create comment notification.");
                        showDocumentNotification(docItem, notificationType, commentTitle, viewName, message, false);
                        invokeCompletion(completion);
                    }
                });
            }
            else {
                showDocumentNotification(documentItem, notificationType, getString(R.string.app_name), viewName, message, false);
                invokeCompletion(completion);
            }
        }
        else {
            // With no document, the notification is keyed by view id alone and gets no thumbnail
            // and no reply action.
            postNotification(notificationType, getString(R.string.app_name), viewName, message, decodedViewId,
                    null, null, false);
            invokeCompletion(completion);
        }
    }

    private void invokeCompletion(DelegateCompletion completion) {
        if(completion != null) {
            completion.onComplete();
        }
    }

    /**
     * The notification is posted whether the thumbnail loads or fails; the only difference is
     * whether it gets a large icon.
     */
    private void showDocumentNotification(final DocumentItem documentItem, final NotificationType documentNotificationType,
                                          final String defaultTitle, final String viewName, final String message, final boolean includeReplyAction) {
        SkydroidImageLoader.getInstance().loadThumbnailBitmap(documentItem, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
            new SkydroidImageLoader.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(ImageView imageView, Bitmap thumbnailBitmap) {
                postNotification(documentNotificationType, defaultTitle, viewName, message,
                        documentItem.getViewId().getHexString(), documentItem.getDocumentIdAsHexString(), thumbnailBitmap,
                        includeReplyAction);
            }

            @Override
            public void onLoadFailed() {
                postNotification(documentNotificationType, defaultTitle, viewName, message,
                        documentItem.getViewId().getHexString(), documentItem.getDocumentIdAsHexString(), null,
                        includeReplyAction);
            }
        });
    }

    private void postNotification(NotificationType documentNotificationType, String title, String viewName, String message,
                                  String viewId, @Nullable String documentId, @Nullable Bitmap largeImage,
                                  boolean includeReplyAction) {
        final String originalMessage = message;
        // Fetched here on every post, which also makes the field ready for createChannelBuilder.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final int notificationHashId;
        // Comments are keyed by view plus document, so comments on different documents in one view
        // stay separate. Everything else shares one notification per view. Int addition wraps on
        // overflow, so ids can be negative.
        if (NotificationType.NEW_COMMENT == documentNotificationType && documentId != null) {
            final String compoundKey = new CompoundNotificationID(viewId, documentId).toKey();
            notificationHashId = NOTIFICATION_ID_BASE + (compoundKey != null ? compoundKey.hashCode() : 0);
        } else {
            notificationHashId = NOTIFICATION_ID_BASE + (viewId != null ? viewId.hashCode() : 0);
        }

        // Stored parts are read before the new message is added, so the array holds only earlier
        // messages for this id. For example, on the third update to a view, notifications.length
        // is 2.
        final String[] notifications = SkydroidSettings.getInstance().getStoredNotificationParts(""+notificationHashId);
        SkydroidSettings.getInstance().addStoreNotification(String.valueOf(notificationHashId),message);
        // When a non-comment notification already has earlier messages, the collapsed text becomes
        // the "new updates" line. The real text still reaches the expanded style through
        // originalMessage.
        if(NotificationType.NEW_COMMENT != documentNotificationType && notifications.length > 0) {
            message = getString(R.string.push_notification_new_updates_txt, viewName);
        }

        final PendingIntent launchPendingIntent = createLaunchIntent(this, documentNotificationType, notificationHashId);
        final PendingIntent deletePendingIntent = createDeleteIntent(this, notificationHashId);

        // A reply intent is built only for comments shown with their fetched text, since only that
        // path passes includeReplyAction true together with a document id.
        final PendingIntent replyPendingIntent =
                includeReplyAction && documentId != null ? createReplyIntent(this, viewId, documentId, notificationHashId) : null;

        final NotificationCompat.Builder builder;
        // API 26 and up needs a channel; 24 to 25 get the reply action without one. Below 24 the
        // builder gets no reply action even if replyPendingIntent was built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = createChannelBuilder(title, message, "USER_ACTIVITY_NOTIFICATION_CHANNEL",
                    getString(R.string.user_activity_notification_channel_name),
                    getString(R.string.user_activity_notification_channel_description), replyPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder = createReplyBuilder(title, message, replyPendingIntent);
        } else {
            builder = createBuilder(title, message);
        }

        // Comments show just their own text. Other types list the current and earlier messages in
        // an inbox.
        builder.setStyle(NotificationType.NEW_COMMENT == documentNotificationType ?
                buildBigTextStyle(originalMessage,viewName) : buildInboxStyle(originalMessage, viewName, notifications));


        // A bitmap that has already been recycled cannot be drawn, so it is left out.
        if (largeImage != null && !largeImage.isRecycled()) {
            builder.setLargeIcon(largeImage);
        }
        builder.setContentIntent(launchPendingIntent);
        builder.setDeleteIntent(deletePendingIntent);

        notificationManager.notify(notificationHashId, builder.build());
        // The bitmap is recycled once the notification is built and posted, so callers must not
        // use it afterwards.
        if (largeImage != null) {
            largeImage.recycle();
        }
    }

    /**
     * Auto-cancel removes the notification when it is tapped. Low priority applies to pre-channel
     * devices; on API 26 and up the channel importance governs.
     */
    private NotificationCompat.Builder createBuilder(String title, String message) {
        return new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * With a reply intent, this adds a reply action whose RemoteInput result is stored under
     * REPLY_MESSAGE_KEY. Without one, the result is the same as createBuilder.
     */
    private NotificationCompat.Builder createReplyBuilder(String title, String message, PendingIntent replyPendingIntent) {
        final NotificationCompat.Builder builder = createBuilder(title, message);

        if (replyPendingIntent != null) {
            final String replyPlaceholder = getString(R.string.push_notification_reply_comment_field_placeholder);
            final RemoteInput remoteInput = new RemoteInput.Builder(REPLY_MESSAGE_KEY)
                    .setLabel(replyPlaceholder)
                    .build();
            builder.addAction(
                    new NotificationCompat.Action.Builder(R.drawable.notification_icon,
                            getString(R.string.push_notification_reply_button),
                            replyPendingIntent).addRemoteInput(remoteInput).build());
        }

        return builder;
    }

    /**
     * The channel is created on every post. Android treats re-creating an existing channel id as
     * an update to its name and description, and keeps the importance and the user's settings.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private NotificationCompat.Builder createChannelBuilder(
            String title,
            String message,
            String channelId,
            String channelName,
            String channelDescription,
            PendingIntent replyPendingIntent
    )  {
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableVibration(true);
        channel.enableLights(true);
        notificationManager.createNotificationChannel(channel);

        final NotificationCompat.Builder builder = createReplyBuilder(title, message, replyPendingIntent);
        builder.setChannelId(channelId);

        return builder;
    }

    /**
     * Posts a bare notification with no style, image or reply action. Its launch intent carries no
     * type extra because the type is null.
     */
    private void showStandaloneNotification(final Context context, final String title, final String message) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final int generatedID = (int) (NOTIFICATION_ID_BASE + Math.random());
        final PendingIntent launchPendingIntent = createLaunchIntent(context, null, generatedID);
        final PendingIntent deletePendingIntent = createDeleteIntent(context, generatedID);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(launchPendingIntent);
        builder.setDeleteIntent(deletePendingIntent);
        notificationManager.notify(generatedID, builder.build());
    }

    /**
     * The current message comes first, then at most two earlier ones. For example, with 5 stored
     * messages the lines are the current message, stored[0], stored[1], and the "more" label
     * formatted with 3.
     */
    private NotificationCompat.InboxStyle buildInboxStyle(final String message,  final String viewName, final String[] notifications) {
        final NotificationCompat.InboxStyle style =
                new NotificationCompat.InboxStyle().addLine(message).setSummaryText(viewName);
        final int numberOfStoredNotifications = notifications.length;
        if (numberOfStoredNotifications > 0) {
            if (numberOfStoredNotifications <= 2) {
                for (final String notificationValue : notifications) {
                    style.addLine(notificationValue);
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    style.addLine(notifications[i]);
                }
                final String overflowLabel = getString(R.string.push_notification_summary_more_txt, numberOfStoredNotifications - 2);
                style.addLine(overflowLabel);
            }
        }
        return style;
    }

    private static NotificationCompat.BigTextStyle buildBigTextStyle(final String message,  final String viewName) {
        return new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(viewName);
    }

    /**
     * An empty or null result from doWithSession falls back to the default personal collection
     * name.
     */
    private String resolveViewName(final String viewId) {
        final String resolvedViewName = SkydroidValvavan.doWithSession((session, args) -> {
            final ViewInfoItem viewInfoItem =
                    session.getViewInfoCache().getViewInfo(ViewId.fromString(viewId));
            final UserInfoCache userInfoCache = session.getUserInfoCache();
            return CollectionUtils.buildCollectionName(
                    viewInfoItem.isShared(),
                    viewInfoItem.isPublic(),
                    UserInfoCache.sortUsersByFirstName(
                            userInfoCache.obtain(viewInfoItem.getUserIds(), viewInfoItem.getId())),
                    viewInfoItem.getDateModified());


        });
        return TextUtils.isEmpty(resolvedViewName) ?
                getString(R.string.collections_personal_default_name) : resolvedViewName;
    }

    /**
     * The notification id is used as the request code with FLAG_UPDATE_CURRENT, so each id keeps
     * one PendingIntent whose extras are refreshed on repost. Its action differs from the launch
     * intent's, so the two stay distinct.
     */
    private static PendingIntent createDeleteIntent(Context context, int notificationId) {
        Intent deleteIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
        deleteIntent.setAction("com.valvavan.notification.DELETE");
        deleteIntent.putExtra(NOTIFICATION_ID_KEY, notificationId);
        return PendingIntent.getBroadcast(
                context,
                notificationId,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * The launch is delivered as a broadcast to NotificationActionBroadcastReceiver with a flag
     * asking for the activity feed. The type extra is added only when a type is given.
     */
    private static PendingIntent createLaunchIntent(Context context, NotificationType notificationType, int id) {
        Intent launchIntent = new Intent(context, NotificationActionBroadcastReceiver.class);
        launchIntent.setAction("com.valvavan.notification.launch.HOME");
        launchIntent.putExtra(NOTIFICATION_ID_KEY, id);
        launchIntent.putExtra("com.valvavan.skydroid.showActivityFeed", true);

            if (notificationType != null) {
                launchIntent.putExtra(NOTIFICATION_TYPE_KEY, notificationType.getValue());
            }
        return PendingIntent.getBroadcast(
                context,
                id,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Receives the hex view and document id strings from postNotification and shares the
     * notification id as the request code.
     */
    private static PendingIntent createReplyIntent(Context context, String encodedViewId, String encodedDocId, int id) {
        final Intent replyIntent = NotificationActionBroadcastReceiver.createReplyIntent(context, id, encodedViewId, encodedDocId);
        return PendingIntent.getBroadcast(context, id, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Notification tasks in the idle controller are enabled before the lock is taken. If
     * PowerManager is unavailable, the method returns null but the tasks stay enabled.
     */
    private PowerManager.WakeLock acquireWakeLock(final int timeoutMS) {
        PowerManager.WakeLock wakeLock = null;
        @SuppressWarnings("ConstantConditions")
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        SkydroidIdleController.getInstance().setNotificationTasksEnabled();
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if(wakeLock != null) {
                wakeLock.acquire(timeoutMS);
                UpLog.debug(TAG, "Wakelock acquired for [ " + timeoutMS + " ] ms");
            }
        }
        UpLog.warn(TAG, "acquireWakeLock ends, wakeLock [" + wakeLock + "]");


        return wakeLock;
    }

    /**
     * Compares by identity. If a later message has already replaced the field, this does nothing,
     * and the newer lock is left to that message's completion or to its timeout.
     */
    private synchronized void releaseWakeLockIfCurrent(PowerManager.WakeLock lock) {
        if (this.wakeLock == lock) {
            releaseWakeLock(lock);
            this.wakeLock = null;
        }
    }

    /**
     * Disables notification tasks on every call, even when the lock is null or has already timed
     * out.
     */
    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        SkydroidIdleController.getInstance().setNotificationTasksDisabled();
        if(wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
                UpLog.debug(TAG, "Wakelock released");
            } else {
                UpLog.warn(TAG, "Tried to release wakelock, but wakelock is not held, perhaps it has timed out");
            }
        }
        else {
            UpLog.debug(TAG, "Tried to release wakelock, but wakelock is null");
        }
    }

    /**
     * Called once a notification has been handed off for posting. It releases the per-message wake
     * lock.
     */
    private interface DelegateCompletion {
        void onComplete();
    }


    /**
     * Gson fills the fields from the keys of the extras JSON by field name, so the snake_case
     * names must match the server's keys. notificationSource and message are set after parsing.
     */
    private static class NotificationData {
        private Integer type;
        private String doc_id;
        private String rev_id;
        private String view_id;
        private Long recipient_id;
        private String sender_name;
        private Long sender_id;
        private String view_name;


        private int notificationSource;
        private String message;


        /**
         * Each decoded getter returns null when its payload field is absent.
         */
        String getDecodedViewId() {
            return view_id != null ? Base64Utils.base64ToHex(view_id) : null;
        }

        String getDecodedDocId() {
            return doc_id != null ? Base64Utils.base64ToHex(doc_id) : null;
        }

        String getDecodedRevId() {
            return rev_id != null ? Base64Utils.base64ToHex(rev_id) : null;
        }

        String getDecodedSenderId() {
            return sender_id != null ? IdHelper.longToHex(sender_id) : null;
        }

        /**
         * Converts the payload's numeric type, which may be null, through
         * NotificationType.fromValue.
         */
        NotificationType getNotificationType() {
            return NotificationType.fromValue(type);
        }

        /**
         * Mixpanel payloads get only a message and a source. For server payloads, the extras JSON
         * is parsed and then message is overwritten with the title entry.
         */
        static NotificationData constructWith(final Map<String, String> data) {
            NotificationData notificationData;
            if(isMixpanelNotification(data)) {
                notificationData = new NotificationData();
                notificationData.message = data.get(MIXPANEL_MESSAGE_KEY);
                notificationData.notificationSource = NOTIFICATION_SOURCE_MIXPANEL;
            }
            else {
                final String jsonString = data.get(EXTRAS_KEY);
                final Gson gson = new Gson();
                notificationData = gson.fromJson(jsonString, NotificationData.class);
                notificationData.message = data.get(TITLE_KEY);
                notificationData.notificationSource = NOTIFICATION_SOURCE_SERVER;
            }
            return notificationData;
        }

        private static boolean isMixpanelNotification(final Map<String, String> data) {
            return data.containsKey(MIXPANEL_MESSAGE_KEY);
        }

    }
}
