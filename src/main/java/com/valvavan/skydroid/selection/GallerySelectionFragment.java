/*
 * Gallery screen for picking one image for another app: it retitles the host's action bar, enters
 * selection mode on resume and locks navigation. Item taps go to SingleItemSelectionModeListener,
 * which keeps at most one item in the shared SelectionHelper and remembers it. The action button
 * starts GetSelectedPayloadTask for that item, which downloads it under a cancelable progress
 * dialog and hands the caller its content Uri as RESULT_OK. Back finishes the host with
 * RESULT_CANCELED through backPressedListener, which is added in onActivityCreated and removed in
 * onStop.
 */
package com.valvavan.skydroid.selection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.AbstractSkydroidStandaloneActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.gallery.fragment.GalleryFragment;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import valvavan.core.UpException;

public class GallerySelectionFragment extends GalleryFragment {

    private static final String TAG = "GallerySelectionFragment";

    /**
     * Single listener instance shared by getItemSelectedListener and the action button, so the
     * button reads the item that the taps chose.
     */
    private SingleItemSelectionModeListener singleItemListener = new SingleItemSelectionModeListener();

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       // The cast requires the host to be an AbstractSkydroidStandaloneActivity; getActionBarView
       // returns the header configured below.
       UpActionBarCustomView headerView = ((AbstractSkydroidStandaloneActivity) getActivity()).getActionBarView();
       headerView.setText(getString(R.string.select_an_image));
       headerView.setActionButtonText(getString(R.string.select));
       headerView.setOnActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionHelper selectionHelper = SelectionHelper.getInstance();
                final DocumentItem selectedItem = singleItemListener.getSelectedItem();
                // Acts only when SelectionHelper holds exactly one item and the listener has
                // remembered it; with zero items, or after the item was deselected, the tap does
                // nothing.
                if (selectionHelper.getSelectedCount() == 1 && selectedItem != null) {
                    new GetSelectedPayloadTask(selectedItem).executeOnExecutor(SkydroidExecutors.getExecutor());
                }
            }
        });
       // Navigation stays locked and back is intercepted while this fragment is shown; the
       // listener is removed again in onStop.
       getSkydroidActivity().setNavigationEnabled(false);
       getSkydroidActivity().addOnBackPressedListener(backPressedListener);
    }

    private final AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener
            = new AbstractSkydroidBaseActivity.OnBackPressedListener() {
        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
            // Tells the calling app that nothing was picked before the host closes.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Enter selection mode and show the action button of the custom action bar.
        onMultiSelectionStarted();
        ((AbstractSkydroidStandaloneActivity) getActivity()).getActionBarView().showActionItem(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the base version directly, because the override below presses back, and through
        // backPressedListener that would cancel the pick and finish the host just for pausing.
        super.onMultiSelectionEnded();
    }

    @Override
    protected void onMultiSelectionEnded() {
        UpLog.info(TAG, "onExitMultiSelection");
        // Leaving selection mode is treated as a back press on the host activity.
        getActivity().onBackPressed();
    }

    @Override
    public void unloadFragment() {
        super.unloadFragment();
        // Base version called directly for the same reason as in onPause.
        super.onMultiSelectionEnded();
    }

    @Override
    protected SelectionHelper.OnClusteredItemSelectedListener getItemSelectedListener() {
        // The base fragment routes item taps to this listener, so single-item rules apply instead
        // of the default multi-selection.
        return singleItemListener;
    }

    @Override
    public void onStop() {
        // Pairs with addOnBackPressedListener in onActivityCreated, so the listener does not
        // outlive this fragment.
        getSkydroidActivity().removeOnBackPressedListener(backPressedListener);
        super.onStop();
    }

    /**
     * Keeps selectedItem in step with SelectionHelper and mirrors every add or remove into the
     * activity's multi-choice manager through onItemChecked.
     */
    public class SingleItemSelectionModeListener implements SelectionHelper.OnClusteredItemSelectedListener {

        private DocumentItem selectedItem;

        @Override
        public void onItemSelectedInArray(View view, int positionInCluster, int clusterIndex, DocumentItem documentItem, DataArray searchResults) {
            // Returning early leaves both the current selection and selectedItem unchanged and
            // skips refreshList.
            if (documentItem instanceof UpShotDocumentItem) {
                // UpShots cannot be selected here
                return;
            }

            if (SelectionHelper.getInstance().containsItem(documentItem)) {
                // Unselecting the current (only) item
                int pos = SelectionHelper.getInstance().getPositionOf(documentItem);
                // The position from getPositionOf is used for both the removal and the simulated
                // deselect; selectedItem is cleared whether or not the removal succeeded.
                boolean removed = SelectionHelper.getInstance().removeItem(pos, documentItem);
                if (removed) {
                    // Simulate a deselect event in the multi-choice manager
                    getSkydroidActivity().getMultiChoiceManager().onItemChecked(pos, 0, false);
                }
                this.selectedItem = null;
            } else {
                // Selecting a (by definition) different item

                // Deselect the previously selected item, if there is one. Note that this line will
                // clear the entire SelectionHelper, as only one selection is allowed.
                if (SelectionHelper.getInstance().getSelectedCount() >= 1) {
                    SelectionHelper.getInstance().clear();
                }

                // Example: tap A, and A is added with selectedItem A; tap B, and the helper is
                // cleared, then B is added and becomes selectedItem; tap B again, and it is
                // removed, leaving selectedItem null.
                boolean added = SelectionHelper.getInstance().addItem(positionInCluster, documentItem);
                if (added) {
                    // Simulate a select event in the multi-choice manager
                    getSkydroidActivity().getMultiChoiceManager().onItemChecked(positionInCluster, 0, true);
                }
                this.selectedItem = documentItem;

            }
            // Redraws the list so selection marks match the new state.
            refreshList();
        }

        @Override
        public void onItemSelected(View view, int index, int clusterIndex, DocumentItem documentItem) {

        }

        @Override
        public void onClusterSelected(int clusterIndex, List<? extends DocumentItem> documentItems) {
            // Selecting a whole cluster is not supported in single item selection.
            UpLog.warn(TAG, "multi item select error occurred");
            // The toast text is a literal rather than a string resource.
            Toast.makeText(getActivity(), "Cannot multiselect", Toast.LENGTH_SHORT).show();
        }

        public DocumentItem getSelectedItem() {
            return this.selectedItem;
        }

    }

    @Override
    public int getSelectionFlags() {
        return 0;
    }

    @Override
    protected int getPagerMode() {
        return 0;
    }

    @Override
    public int getMultiChoiceMode() {
        return 0;
    }

    /**
     * Asynchronously download the file, killing the async task if the dialog is canceled.
     *
     */
    private class GetSelectedPayloadTask extends SkydroidAsyncTask<Void, Void, Uri> {

        /**
         * Created in onPreExecute; stays null if the task was cancelled there, which dismissDialog
         * tolerates.
         */
        private ProgressDialog progressDialog;
        private DocumentItem documentItem;
        /**
         * Weak, so a slow download does not keep a finished activity alive; each use checks it for
         * null.
         */
        private final WeakReference<Activity> activityRef;

        private GetSelectedPayloadTask(DocumentItem documentItem) {
            this.documentItem = documentItem;
            this.activityRef = new WeakReference<>(GallerySelectionFragment.this.getActivity());
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();
            if (activity == null) {
                // The host is already gone, so the task is cancelled before any dialog is created.
                cancel(true);
                return;
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(GallerySelectionFragment.this.getResources().getString(R.string.open_file_progress, documentItem.getName()));
            progressDialog.setCancelable(true);
            // Cancelling the dialog cancels the task with interrupt; the isCancelled check avoids
            // cancelling twice.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isCancelled()) {
                        cancel(true);
                    }
                }
            });
            progressDialog.show();
        }

        @Override
        protected Uri doInBackgroundWithValvavan(SkydroidValvavan skydroidValvavan, Void... params) {
            // Checked again on the worker thread because the fragment may have detached since the
            // task started; in that case the result is null.
            if (GallerySelectionFragment.this.getActivity() != null && documentItem != null) {
                try {
                    PayloadDownloader payloadDownloader = new PayloadDownloader(
                            GallerySelectionFragment.this.getActivity(), documentItem);
                    // Downloads the item to a file and returns a content-type Uri for it.
                    return payloadDownloader.downloadPayloadToFile(skydroidValvavan, PayloadDownloader.UriType.CONTENT, null);
                } catch (UpException e) {
                    UpLog.warn(TAG, "UpException while downloading payload for " + documentItem.getName(), e);
                } catch (IOException e) {
                    UpLog.warn(TAG, "IOException while downloading payload for " + documentItem.getName(), e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Uri result) {
            onPayloadReady(result);
        }

        protected void onPayloadReady(Uri downloadedFileUri) {
            // The dialog is dismissed first, whatever the outcome.
            dismissProgress();
            Activity activity = activityRef.get();
            if (downloadedFileUri != null && activity != null) {

                Intent resultIntent = new Intent();
                // Read permission lets the calling app open the returned content Uri.
                resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The caller's EXTRA_ALLOW_MULTIPLE chooses the result shape: a one-item ClipData
                // when true, a plain data Uri otherwise.
                boolean multiSelect = activity.getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                if (multiSelect) {
                    String[] mimeTypes = new String[] { "*/*" }; // hardcode to work for whatever mimetype.

                    ClipData clip = new ClipData(documentItem.getSimpleName(), mimeTypes,
                            new ClipData.Item(downloadedFileUri));

                    resultIntent.setClipData(clip);
                    resultIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                } else {
                    resultIntent.setData(downloadedFileUri);
                }

                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            } else if (activity != null) {
                // A null Uri leaves the screen open so the user can try another item.
                Toast.makeText(activity, "Could not open item", Toast.LENGTH_SHORT).show();
            }
        }

        private void dismissProgress() {
            Activity activity = activityRef.get();
            // A destroyed activity no longer has a window, so the dialog is left alone then.
            if (activity != null && !activity.isDestroyed()) {
                dismissDialog();
            }
        }

        private void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
