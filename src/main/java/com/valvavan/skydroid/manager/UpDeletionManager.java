package com.valvavan.skydroid.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.OrganizeContentAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.tasks.BatchTaskObserver;

/**
 * This manager performs deletion tasks. The task works like this:
 * <p/>
 * First the manager checks the list of items that will be deleted. If they all belong to the
 * current user
 * a confirmation dialog pops up and ask for user's decision; If the list of items contain only some
 * items that are owned by the current user, then a confirmation dialog pops up that states
 * the number of
 * items owned by someone else and the number of those which will be deleted, so user can make a
 * decision. If none of the items belong to the current user, a warning message will be shown.
 */
public class UpDeletionManager {

    private static final String TAG = "UpDeletionManager";

    private DeletionTaskListener deletionListener;

    public UpDeletionManager() {
    }

    public UpDeletionManager(DeletionTaskListener listener) {
        deletionListener = listener;
    }

    public void setDeletionListener(DeletionTaskListener listener) {
        this.deletionListener = listener;
    }

    /**
     * Sorts the selection by owner. If the session user owns everything, it confirms deleting all
     * of it. If the user owns only some, it confirms deleting just those. If the user owns none,
     * it shows an alert with no delete action. A null list returns without a dialog. An empty list
     * counts 0 owned of 0, so it takes the first branch.
     */
    public void confirmDelete(final Activity activity, final List<DocumentItem> documents,
            final CategoryGroup category) {
        if (null == documents) {
            return;
        }

        final List<DocumentItem> ownedItems = Lists.newArrayList();
        // An item is owned when the session user id equals its owner id. The counts below are read
        // from ownedItems right after this call, so they include only what the callback has added
        // by then.
        SkydroidValvavan.doWithSession((session, args) -> {
                    for (DocumentItem item : documents) {
                        if (session.getUserId().equals(item.getOwnerId())) {
                            ownedItems.add(item);
                        }
                    }
                    return null;
                }, new Object[0]);

        int allSize = documents.size();
        int ownedSize = ownedItems.size();

        if (allSize == ownedSize) {
            // 1. All files belong to current user.
            AlertHelper.showConfirmation(activity,
                    activity.getResources().getQuantityString(R.plurals.delete_confirmation_title,
                            allSize, allSize),
                    activity.getResources().getQuantityString(R.plurals.delete_confirmation_message,
                            allSize, allSize),
                    activity.getString(R.string.menu_delete_short), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // deletionListener is read when the button is tapped, so a listener
                            // set after the dialog opens still gets the result.
                            deleteDocuments(documents, category, deletionListener);
                        }
                    }
            );
        } else if (0 < ownedSize && ownedSize < allSize) {
            // 2. A part of files belong to current user.
            Resources res = activity.getResources();
            StringBuilder builder = new StringBuilder();

            // Deletion content here:
            // { x } have [not] been uploaded by you. { y } will be deleted

            int othersCount = allSize - ownedSize;
            // Example: 5 selected with 3 owned gives othersCount 2. The text then names 2 items
            // owned by others and 3 that will be deleted.
            builder.append(res.getQuantityString(
                    R.plurals.delete_confirmation_partial_someone_else,
                    othersCount, othersCount));
            builder.append(" ");
            builder.append(res.getQuantityString(
                    R.plurals.delete_confirmation_remaining_will_be_deleted,
                    ownedSize, ownedSize));

            // The title counts ownedSize, which matches the number of items the button actually
            // deletes.
            AlertHelper.showConfirmation(activity,
                    activity.getResources().getQuantityString(R.plurals.delete_confirmation_title,
                            ownedSize, ownedSize),
                    builder.toString(),
                    activity.getString(R.string.menu_delete_short),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the owned subset is passed on; items owned by others are not
                            // deleted.
                            deleteDocuments(ownedItems, category, deletionListener);
                        }
                    }
            );
        } else if (ownedSize == 0) {
            // 3. None of the files belong to current user.
            AlertHelper.showAlert(activity,
                    activity.getString(R.string.delete_confirmation_cannot_delete_title),
                    activity.getResources()
                            .getQuantityString(R.plurals.delete_confirmation_cannot_delete_message,
                                    allSize),
                    activity.getString(android.R.string.ok)
            );
        }
    }

    /**
     * Confirms deleting every given item with no ownership check, unlike confirmDelete. A null
     * view or list is rejected before any text is built.
     */
    public void confirmDeleteInDialog(UpDialogView dialogView, Context context,
            final List<DocumentItem> documents, final CategoryGroup category) {
        Preconditions.checkNotNull(dialogView);
        Preconditions.checkNotNull(documents);

        int allSize = documents.size();
        dialogView.setConfirmContent(
                context.getResources().getQuantityString(R.plurals.delete_confirmation_title,
                        allSize, allSize),
                context.getResources()
                        .getQuantityString(R.plurals.delete_confirmation_message, allSize,
                                allSize),
                context.getString(R.string.menu_delete_short), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteDocuments(documents, category, deletionListener);
                    }
                }
        );
    }

    /**
     * Issues one batch delete for the whole list. Success and failure go to the listener; a
     * failure is also logged.
     */
    private void deleteDocuments(final List<DocumentItem> documents, final CategoryGroup category,
            final DeletionTaskListener listener) {
        SkydroidValvavan.doWithSession((session, args) -> {
                    // Deletions are tagged with the FILE category in the activity context.
                    ActivityContext
                            activityContext =
                            session.getActivityContextFactory()
                                    .createContext(ActivityContext.FileCategory.FILE);

                    // The analytics event below is recorded once this call returns, whatever the
                    // observer reports.
                    session.getOperationsManager()
                            .deleteDocuments(documents, activityContext,
                                    new BatchTaskObserver() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onDone() {
                                            listener.onDeletionSucceeded();
                                        }

                                        @Override
                                        public void onError(String aMessage,
                                                Throwable aThrowable) {
                                            UpLog.error(TAG, aMessage, aThrowable);
                                            listener.onDeletionFailed();
                                        }
                                    }
                            );

                    //analytics
                    OrganizeContentAnalyticsEvent.deleteContent(documents,
                            AbstractAnalyticsEvent.Source.fromCategoryGroup(category));
                    return null;
                }, new Object[0]);
    }

    /**
     * The listener that will be used for tracking deletion task status.
     */
    public interface DeletionTaskListener {
        /**
         * Called when the batch delete reports success.
         */
        void onDeletionSucceeded();

        /**
         * Called when the batch delete reports failure. A task error alone does not call it.
         */
        void onDeletionFailed();
    }
}
