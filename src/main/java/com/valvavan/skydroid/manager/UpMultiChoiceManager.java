/*
 * Drives a multi-selection action mode for a screen that is supplied through a Delegate. Entering
 * selection starts an AppCompat action mode with this object as its callback. The delegate's
 * contextual button bar then shows the selection count and action buttons; when the mode is
 * exactly MODE_SHARE, the share chooser takes its place. Selected documents come from the
 * SelectionHelper singleton, whose selected keys are group indexes that the delegate expands into
 * documents. Buttons get their handlers from getClickListener, and each handler acts on the
 * selection and usually finishes the action mode, which runs onDestroyActionMode to tear the bars
 * down and notify listeners.
 */
package com.valvavan.skydroid.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.OnboardingAnalytics;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.events.MultiSelectionModeEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.SkydroidSettingsActivity;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.ui.view.SelectionActionBarView;
import com.valvavan.skydroid.ui.view.UpContextualButtonBarView;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.worker.DocumentsDownloaderService;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The mode constants are single bits, so a delegate's getSelectionFlags() and getFlags() can be
 * OR-ed into one selectionMode value. The switch statements and isShareMode compare whole values,
 * so a combined value matches none of their single-mode cases.
 */
public class UpMultiChoiceManager implements ActionMode.Callback {

    /**
     * No selection action mode.
     */
    public static final int MODE_NONE = 0;

    /**
     * Share selection action mode.
     */
    public static final int MODE_SHARE = 1 << 0;

    /**
     * Cancel selection action mode.
     */
    public static final int MODE_CANCEL = 1 << 1;

    /**
     * Add to collection selection action mode.
     */
    public static final int MODE_ADD_TO_COLLECTION = 1 << 2;

    /**
     * Remove from collection selection action mode.
     */
    public static final int MODE_REMOVE_FROM_COLLECTION = 1 << 3;

    /**
     * Archive selection action mode.
     */
    public static final int MODE_ARCHIVE = 1 << 5;

    /**
     * Dismiss selection action mode.
     */
    public static final int MODE_DISMISS = 1 << 6;

    /**
     * Delete selection action mode.
     */
    public static final int MODE_DELETE = 1 << 7;

    /**
     * A rename action.
     */
    public static final int MODE_RENAME = 1 << 8;

    /**
     * A move action.
     */
    public static final int MODE_MOVE = 1 << 9;

    /**
     * A copy action.
     */
    public static final int MODE_COPY = 1 << 10;

    /**
     * A favorite action.
     */
    public static final int MODE_FAVORITE = 1 << 11;

    /**
     * A lock action.
     */
    public static final int MODE_LOCK = 1 << 12;

    /**
     * A settings action.
     */
    public static final int MODE_SETTINGS = 1 << 13;

    /**
     * A preview action.
     */
    public static final int MODE_PREVIEW = 1 << 14;

    /**
     * A print action.
     */
    public static final int MODE_PRINT = 1 << 15;

    /**
     * A export action.
     */
    public static final int MODE_EXPORT = 1 << 16;

    /**
     * A restore action.
     */
    public static final int MODE_RESTORE = 1 << 17;

    @Deprecated
    public static final int MODE_LEGACY = 1 << 18;

    /**
     * A tag action.
     */
    public static final int MODE_TAG = 1 << 19;

    /**
     * A settings action.
     */
    public static final int MODE_SETTINGS_ACTION = 1 << 20;

    /**
     * A download action.
     */
    public static final int MODE_DOWNLOAD = 1 << 21;

    /**
     * A sync action.
     */
    public static final int MODE_SYNC = 1 << 22;

    /**
     * A upload action.
     */
    public static final int MODE_UPLOAD = 1 << 23;

    /**
     * A refresh action.
     */
    public static final int MODE_REFRESH = 1 << 24;

    private static final String TAG = "UpMultiChoiceManager";
    private final Context context;
    private Delegate delegate;
    private OnMultiSelectionStateChangedListener selectionStateListener;
    private UpDeletionManager deletionManager;
    /**
     * True only when selection began through enterMultiSelection(true). In that case, deselecting
     * the last item ends the action mode.
     */
    private boolean selectionStarted = false;
    /**
     * Non-null while an action mode created through this callback is alive. It is set in
     * onCreateActionMode and cleared in onDestroyActionMode, so click handlers and item checks use
     * it to tell whether selection is active.
     */
    private ActionMode actionMode;
    /**
     * Holds either one MODE_ constant or an OR of the delegate's flags. Ending the action mode
     * does not clear it; only resetSelectionMode and setSelectionMode change it outside the share
     * button.
     */
    private int selectionMode;

    /**
     * How many items a selection may hold (0: any number). The fragment that offers the selection
     * keeps to it, as GallerySelectionFragment does for its single item.
     */
    private int selectionCount;

    public UpMultiChoiceManager(Context ctx) {
        context = ctx;
        // Each manager owns its own deletion manager. setDeletionListener forwards to it, and the
        // delete button hands selections to it.
        deletionManager = new UpDeletionManager();
    }

    public Delegate getDelegate() {
        return delegate;
    }

    @Nullable
    public CategoryGroup getCategoryGroup() {
        return (delegate != null) ? delegate.getCategoryGroup() : null;
    }

    @Nullable
    public ViewCluster getViewCluster() {
        return (delegate != null) ? delegate.getViewCluster() : null;
    }

    private UpContextualButtonBarView getContextualButtonBar() {
        return (delegate != null) ? delegate.getContextualButtonBar() : null;
    }

    public void resetButtonBar() {
        getContextualButtonBar().hide();
    }

    public void setDelegate(Delegate delegate) {
        // Setting the same delegate again returns early, so a live action mode survives the call.
        if (this.delegate == delegate) {
            return;
        }

        // finish() leads to onDestroyActionMode, which reads delegate for analytics and to hide
        // its bars, so the mode is ended while the old delegate is still in place.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

        this.delegate = delegate;
    }

    public void setSelectionCount(int selectionCount) {
        this.selectionCount = selectionCount;
    }

    public void resetSelectionMode() {
        // MODE_NONE is 0, so after a reset isShareMode is false and later bar updates go to the
        // contextual button bar instead of the share chooser.
        selectionMode = MODE_NONE;
    }

    private boolean isShareMode() {
        // This is an exact comparison: a selectionMode OR-ed from several flags, even one that
        // includes MODE_SHARE, does not count as share mode.
        return (selectionMode == MODE_SHARE) && (delegate != null);
    }

    /**
     * Sets a listener for multi selection state change
     */
    public void setSelectionStateListener(OnMultiSelectionStateChangedListener listener) {
        selectionStateListener = listener;
    }

    public void setDeletionListener(UpDeletionManager.DeletionTaskListener listener) {
        deletionManager.setDeletionListener(listener);
    }

    /**
     * Entering multi selection mode
     */
    public void enterMultiSelection(boolean showAllMyStuff) {
        UpLog.debug(TAG, "enterMultiSelection");

        // Bail if one is already active
        if (actionMode != null) {
            // An action mode is already active, so nothing restarts and no second start is
            // announced to listeners or the event bus.
            return;
        }

        if (showAllMyStuff) {
            SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.CHECK_MARK);
            // With showAllMyStuff, selected items get check marks and the mode becomes the union
            // of the delegate's selection flags and general flags. For example, MODE_SHARE |
            // MODE_DELETE gives 1 | 128 = 129.
            selectionMode = delegate.getSelectionFlags() | delegate.getFlags();
        }

        // Set before the action mode is started, because the callbacks that the start leads to
        // read it through updateActionModeView.
        selectionStarted = showAllMyStuff;

        // Only an AppCompatActivity context can host the action mode. With any other context no
        // mode starts and actionMode stays null, so item checks are ignored, yet listeners and the
        // event bus are still told that selection started.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).startSupportActionMode(this);
        }

        if (isShareMode()) {
            // In share mode the share chooser is shown in place of the contextual button bar.
            delegate.getShareChooser().show();
        }

        // notify this event to listeners
        if (selectionStateListener != null) {
            selectionStateListener.onSelectionStarted();
        }

        // Subscribers receive MultiSelectionModeEvent(true) asynchronously; exitMultiSelection
        // publishes the matching false.
        SkydroidEventBus.getInstance()
                .publishAsync(new MultiSelectionModeEvent(true));
    }

    public void setSelectionMode(int mode) {
        // The shape chosen below is the marker drawn on selected items: a cross for cancel, remove
        // and delete, a plus for add, and a check mark for every other value, including combined
        // flags.
        this.selectionMode = mode;

        switch (selectionMode) {
            case MODE_CANCEL:
                SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.CROSS);
                break;
            case MODE_REMOVE_FROM_COLLECTION:
                SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.CROSS);
                break;
            case MODE_ADD_TO_COLLECTION:
                SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.PLUS);
                break;
            case MODE_DELETE:
                SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.CROSS);
                break;
            default:
                SelectionHelper.getInstance().setShape(BlurrableImageView.Shape.CHECK_MARK);
                break;
        }

        // Passing false leaves selectionStarted false, so emptying the selection does not end a
        // mode entered this way.
        enterMultiSelection(false);
    }

    /**
     * Exiting multi selection mode
     */
    public void exitMultiSelection() {
        UpLog.debug(TAG, "exitMultiSelection");

        // finish() routes through onDestroyActionMode, which hides the bars. When no mode is
        // active, listeners and the event bus are still notified.
        if (actionMode != null) {
            actionMode.finish();
        }

        if (selectionStateListener != null) {
            selectionStateListener.onSelectionEnded();
        }

        SkydroidEventBus.getInstance()
                .publishAsync(new MultiSelectionModeEvent(false));
    }

    /**
     * Executed when an item is checked
     */
    public void onItemChecked(int position, long id, boolean isChecked) {
        // Forwards with the stored action mode; when none is active, the call only logs.
        onItemCheckedStateChanged(actionMode, position, id, isChecked);
    }

    /**
     * Executed by ActionMode when it's created
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        UpLog.debug(TAG, "onCreateActionMode");

        if (delegate == null) {
            UpLog.warn(TAG, "onCreateActionMode: Delegate is null!");
            // Returning false aborts the action mode, so actionMode stays null and selection never
            // becomes active.
            return false;
        }

        // Stored so that click handlers, exitMultiSelection and setDelegate can finish the mode
        // later.
        actionMode = mode;

        return true;
    }

    /**
     * Executed by ActionMode when it's invalidated
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        UpLog.debug(TAG, "onPrepareActionMode");

        if (delegate == null) {
            UpLog.warn(TAG, "onPrepareActionMode: Delegate is null!");
            return false;
        }

        // Each time the mode is invalidated, the active bar is shown with the action items for the
        // current mode and its count is refreshed.
        updateActionModeView(mode, selectionMode);
        refreshSelectionCount();

        if (!isShareMode()) {
            getContextualButtonBar().expand();
        }

        // Returning false tells the framework the menu was not changed; actions live in the button
        // bar, not in the action mode menu.
        return false;
    }

    /**
     * Executed by ActionMode when it's selection is made
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        UpLog.debug(TAG, "onActionItemClicked: item=" + item.getItemId());
        // Menu items are not handled here; the bar buttons use the listeners returned by
        // getClickListener.
        return false;
    }

    /**
     * Executed by ActionMode when it's destroyed
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        UpLog.debug(TAG, "onDestroyActionMode");

        // Leaving share mode counts as a share aborted at the choose step, except for read-only
        // delegates.
        if ((selectionMode == MODE_SHARE) && !delegate.isReadOnly()) {
            ShareButtonAnalyticsEvent.abortShare(
                    AbstractAnalyticsEvent.Source.fromCategoryGroup(delegate.getCategoryGroup()),
                    ShareButtonAnalyticsEvent.AbortShareStep.CHOOSE_STUFF);
        }

        // Clearing actionMode marks selection as inactive, so later item checks are ignored until
        // a new mode starts.
        selectionStarted = false;
        actionMode = null;

        // selectionMode still holds the value used during the mode, so this hides whichever bar
        // was shown.
        if (isShareMode()) {
            delegate.getShareChooser().hide();
        } else {
            getContextualButtonBar().dismiss();
        }

        // notify this event to listeners
        if (selectionStateListener != null) {
            selectionStateListener.onSelectionEnded();
        }
    }

    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
            boolean isChecked) {
        UpLog.debug(TAG, "onItemCheckedStateChanged: position=" + position + " checked=" + isChecked);

        // With no active action mode the check is ignored.
        if (mode == null) {
            return;
        }

        refreshSelectionCount();

        // exit selection mode if all items are deselected
        if ((SelectionHelper.getInstance().getSelectedCount() == 0) && selectionStarted) {
            // Only a selection begun with enterMultiSelection(true) closes when it becomes empty;
            // one entered through setSelectionMode stays open with zero items.
            mode.finish();
        } else if (isShareMode()) {
            // In share mode, the chooser's document list is rebuilt on every check change so it
            // matches the selection.
            delegate.getShareChooser().bindDocuments(getSelectedItems());
        }
    }

    public List<DocumentItem> getSelectedItems() {
        UpLog.debug(TAG, "getSelectedItems");
        // Stays null when there is no delegate or nothing is selected; callers test for null, not
        // for an empty list.
        List<DocumentItem> result = null;

        if (delegate == null) {
            UpLog.warn(TAG, "getSelectedItems: Delegate is null!");
            return result;
        }

        // The keys of the SelectionHelper map are group indexes, not documents.
        Set<Integer> selectedGroups = SelectionHelper.getInstance().getSelectedItems().keySet();

        if (!selectedGroups.isEmpty()) {
            result = new ArrayList<>();

            for (int group : selectedGroups) {
                // Each group expands to the delegate's set of documents. For example, groups 2 and
                // 5 holding 3 and 1 items give a list of 4.
                result.addAll(delegate.getItemsAt(group));
            }
        }

        return result;
    }

    public void updateSelectionCount(int checked) {
        if (isShareMode()) {
            // In share mode the contextual bar is dismissed, so only the chooser shows the count.
            resetContextualButtonBar();
            delegate.getShareChooser().setSelectionCount(checked);
        } else {
            getContextualButtonBar().setSelectionCount(checked);
        }
    }

    private void resetContextualButtonBar() {
        if (delegate != null) {
            delegate.getContextualButtonBar().dismiss();
        }
    }

    private void refreshSelectionCount() {
        List<DocumentItem> items = getSelectedItems();
        // A null selection counts as 0.
        updateSelectionCount((items != null) ? items.size() : 0);
    }

    /**
     * Shows shownMode only after a showAllMyStuff start; otherwise it shows the current selectionMode.
     * In share mode the share chooser takes the button bar's place.
     */
    private void updateActionModeView(ActionMode mode, int shownMode) {
        SelectionActionBarView contextualButtonBar = isShareMode() ? delegate.getShareChooser() : getContextualButtonBar();

        contextualButtonBar.show();
        contextualButtonBar.showActionItem(
                selectionStarted ? shownMode : selectionMode);
    }

    /**
     * Matches exactly one mode. Any other value, including MODE_NONE and OR-ed combinations,
     * returns null, so callers ask for one single mode at a time.
     */
    public final View.OnClickListener getClickListener(int mode) {
        switch (mode) {
            case MODE_SHARE:
                return shareClickListener;

            case MODE_CANCEL:
                return cancelClickListener;

            case MODE_DISMISS:
                return dismissClickListener;

            case MODE_DELETE:
                return deleteClickListener;

            case MODE_ADD_TO_COLLECTION:
                return addToCollectionClickListener;

            case MODE_REMOVE_FROM_COLLECTION:
                return removeFromCollectionClickListener;

            case MODE_SETTINGS_ACTION:
                return settingsClickListener;

            case MODE_DOWNLOAD:
                return downloadClickListener;
        }

        return null;
    }

    /**
     * Listener for multi selection state change
     */
    public interface OnMultiSelectionStateChangedListener {

        public void onSelectionStarted();

        public void onSelectionEnded();
    }

    public interface Provider {

        public UpMultiChoiceManager getMultiChoiceManager();
    }

    /**
     * Supplies the screen-specific parts: the documents behind each selected group index, the bars
     * and sheets that the handlers show, and the flags combined into selectionMode.
     */
    public interface Delegate {

        public int getMode();

        public Set<? extends DocumentItem> getItemsAt(int group);

        public void onActionModeCreated(ActionMode mode);

        public boolean isShareEnabled();

        public boolean isReadOnly();

        public AddToCollectionSheet getAddToCollectionSheet();

        public AddToCollectionSheet getRemoveFromCollectionSheet();

        public ShareBottomSheetChooserView getShareChooser();

        public boolean supportsAction(int action);

        public UpContextualButtonBarView getContextualButtonBar();

        public CategoryGroup getCategoryGroup();

        public ViewCluster getViewCluster();

        public int getFlags();

        public int getSelectionFlags();
    }

    public interface PublicCollectionDelegate extends UpMultiChoiceManager.Delegate {

        public String getCollectionName();
    }

    /**
     * Only delegates that implement this interface can have items removed; the remove button
     * passes the selection to removeItems.
     */
    public interface CollectionDelegate extends UpMultiChoiceManager.Delegate {

        public void removeItems(List<DocumentItem> items);

        public void refreshCollection();
    }

    /**
     * A press outside share mode moves the selection into share mode. It loads the items into the
     * chooser and swaps the button bar for it. A press while already in share mode hands the items
     * to the delegate's remove-from-collection sheet and ends the mode.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            // An empty selection does nothing.
            if ((selectedItems == null) || selectedItems.isEmpty()) {
                return;
            }

            if (selectionMode == MODE_SHARE) {
                delegate.getRemoveFromCollectionSheet().show(selectedItems);

                // Reports the size of the share selection to onboarding analytics until settings
                // record that the first share is completed.
                if (!SkydroidSettings.getInstance()
                        .isFirstShareCompleted()) {
                    OnboardingAnalytics
                            .firstShareSelection(selectedItems.size());
                }

                if (actionMode != null) {
                    actionMode.finish();
                }
            } else {
                resetContextualButtonBar();

                delegate.getShareChooser().updateDocuments(
                        selectedItems);

                // Set before updateActionModeView so that it picks the share chooser and its
                // action items.
                selectionMode = MODE_SHARE;
                updateActionModeView(actionMode, selectionMode);

                ShareButtonAnalyticsEvent.pressShare(
                        AbstractAnalyticsEvent.Source.fromCategoryGroup(delegate.getCategoryGroup()),
                        true);
            }
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            // Cancel only ends the mode, and only when something is selected; ending it runs
            // onDestroyActionMode.
            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };

    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            // Same as cancel: finishing the mode is the whole action.
            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                // The confirmation dialog needs an Activity. With any other context nothing is
                // deleted, but the mode still ends.
                if (context instanceof Activity) {
                    deletionManager.confirmDelete((Activity) context, selectedItems,
                            delegate.getCategoryGroup());
                }

                // The mode ends at once while the dialog stays open. Deletion runs later from the
                // dialog's button on the list built here. That list is a separate ArrayList, so
                // later selection changes do not alter it.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };

    private final View.OnClickListener addToCollectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                // The add sheet receives the items before the mode ends.
                delegate.getAddToCollectionSheet().show(selectedItems);

                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };

    private final View.OnClickListener removeFromCollectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                // With a delegate that is not a CollectionDelegate, the button only ends the mode.
                if (delegate instanceof CollectionDelegate) {
                    ((CollectionDelegate) delegate).removeItems(selectedItems);
                }

                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens settings whatever the selection is and leaves the action mode running;
            // setPackage limits the intent to this app's own package.
            Intent settingsIntent = new Intent(context, SkydroidSettingsActivity.class);
            settingsIntent.setPackage(context.getPackageName());
            context.startActivity(settingsIntent);
        }
    };

    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<DocumentItem> selectedItems = getSelectedItems();

            if ((selectedItems != null) && !selectedItems.isEmpty()) {
                // Passes the selection to the download service, then ends the mode.
                DocumentsDownloaderService.startDownload(context, selectedItems, true, null);

                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    };
}
