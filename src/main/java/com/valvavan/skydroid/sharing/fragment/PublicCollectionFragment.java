/*
 * Shows a published collection as a sectioned or mosaic list and wires its header actions in the
 * hosting activity's custom action bar. The view id and URL arrive through fragment arguments read
 * in onCreate, or through the setters. createDataArray builds an empty ViewCluster under that id,
 * and createAdapter wraps section adapters in a StickyHeaderAdapter. The multi-choice manager
 * reaches the fragment through publicCollectionDelegate, which forwards to the fragment's own
 * methods. onActivityCreated fills the title bar, makes the copy-link menu item put the collection
 * URL on the clipboard, and logs a view of the collection.
 */
package com.valvavan.skydroid.sharing.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.fragments.MixedFiletypeFragment;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.sharing.activity.PublicCollectionActivity;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;
import com.valvavan.skydroid.ui.menu.UpMenuItem;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.ui.view.UpContextualButtonBarView;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import valvavan.views.ViewId;
import valvavan.views.ViewType;

public class PublicCollectionFragment<D extends DataArray<DocumentItem> & CategoryGroup.Provider>
        extends MixedFiletypeFragment<D> {

    private static final String TAG = "PublicCollectionFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_VIEW_ID = "view_id";
    private static final String KEY_URL = "url";

    private String viewId;
    private String url;
    /**
     * Set only when the host is PublicCollectionActivity with an UpActionBarCustomView as its
     * custom action-bar view.
     */
    private UpActionBarCustomView titleView;

    /**
     * The delegate forwards to the fragment's own methods. getCollectionName returns the
     * collection URL via getUrl, which the copy-link action relies on.
     */
    private UpMultiChoiceManager.PublicCollectionDelegate publicCollectionDelegate =
            new UpMultiChoiceManager.PublicCollectionDelegate() {

                @Override
                public Set<? extends DocumentItem> getItemsAt(int positions) {
                    // The argument indexes the list of selection sets held by SelectionHelper; the
                    // raw Set cast lets it be returned as a set of DocumentItem.
                    return (Set) SelectionHelper.getInstance().getSelectedItems().get(positions);
                }

                @Override
                public int getSelectionFlags() {
                    return PublicCollectionFragment.this.getSelectionFlags();
                }

                @Override
                public int getMode() {
                    return getMultiChoiceMode();
                }

                @Override
                public int getFlags() {
                    return getMultiChoiceFlags();
                }

                @Override
                public boolean isShareEnabled() {
                    return PublicCollectionFragment.this.isShareEnabled();
                }

                @Override
                public void onActionModeCreated(ActionMode actionMode) {
                    onActionModeStarted();
                }

                @Override
                public String getCollectionName() {
                    return getUrl();
                }

                @Override
                public boolean isReadOnly() {
                    // The collection counts as read-only while the collection sheet is showing.
                    return isCollectionSheetShowing();
                }

                @Override
                public AddToCollectionSheet getAddToCollectionSheet() {
                    return getOrCreateAddToCollectionSheet();
                }

                @Override
                public AddToCollectionSheet getRemoveFromCollectionSheet() {
                    // The remove sheet is served by the same getter the fragment uses for its
                    // share-to-collection sheet.
                    return getOrCreateShareToCollectionSheet();
                }

                @Override
                public ShareBottomSheetChooserView getShareChooser() {
                    return getShareSheetChooser();
                }

                @Override
                public UpContextualButtonBarView getContextualButtonBar() {
                    return PublicCollectionFragment.this.getContextualButtonBar();
                }

                @Override
                public CategoryGroup getCategoryGroup() {
                    return PublicCollectionFragment.this.getCategoryGroup();
                }

                @Override
                public ViewCluster getViewCluster() {
                    return PublicCollectionFragment.this.getViewCluster();
                }

                @Override
                public boolean supportsAction(int mode) {
                    // Every mode is reported as supported.
                    return true;
                }
            };

    /**
     * Stores both values as arguments, so they survive until onCreate reads them back.
     */
    public static PublicCollectionFragment newInstance(String viewId, String url) {
        PublicCollectionFragment fragment = new PublicCollectionFragment();
        Bundle args = new Bundle();
        args.putString(KEY_VIEW_ID, viewId);
        args.putString(KEY_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected D createDataArray() {
        ViewId id = ViewId.fromString(viewId);
        // viewId is read at call time, so it holds whatever onCreate or setViewId stored; the
        // cluster starts with no children, the current time as its date and the
        // published-collection title.
        return (D) ViewCluster.create(ViewType.OTHER, id, getString(R.string.shared_published_collection_title),
                new Date(System.currentTimeMillis()), Lists.newArrayList(), true, false);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(Context context, D dataArray,
                                                 SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener) {
        UpMultiChoiceManager multiChoiceManager = getSkydroidActivity().getMultiChoiceManager();
        // A ViewCluster gets the section adapters built by CollectionUtils; any other data array
        // is shown as a single MosaicAdapter section.
        ArrayList<SectionAdapter> sectionAdapters = dataArray instanceof ViewCluster
                ? CollectionUtils.createSectionAdapters(context, (ViewCluster) dataArray, itemSelectedListener)
                : Lists.<SectionAdapter>newArrayList(new MosaicAdapter(context, dataArray, itemSelectedListener, 0));
        // The multi-choice manager is taken from the hosting activity and passed to the
        // sticky-header adapter together with the sections.
        return new StickyHeaderAdapter(multiChoiceManager, sectionAdapters, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, viewId and url keep whatever the setters stored earlier.
        if (getArguments() != null) {
            viewId = getArguments().getString(KEY_VIEW_ID);
            url = getArguments().getString(KEY_URL);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar is set up only when the host is PublicCollectionActivity whose custom
        // action-bar view is an UpActionBarCustomView; otherwise this block is skipped but the
        // analytics call below still runs.
        if (getActivity() instanceof PublicCollectionActivity &&
                ((PublicCollectionActivity) getActivity()).getSupportActionBar().getCustomView() instanceof UpActionBarCustomView) {
            titleView = (UpActionBarCustomView) ((PublicCollectionActivity) getActivity()).getSupportActionBar().getCustomView();
            titleView.setText(getTitleText());
            titleView.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title returns to the main activity only when the host is an
                    // AbstractSkydroidBaseActivity.
                    if (getActivity() instanceof AbstractSkydroidBaseActivity) {
                        ((AbstractSkydroidBaseActivity) getActivity()).returnToMainActivity();
                    }
                }
            });
            // The action button and action items follow this fragment's multi-choice mode and
            // selection flags.
            titleView.setActionButtonOption(getMultiChoiceMode());
            titleView.showActionItem(getSelectionFlags());
            getSkydroidActivity().setHomeUpEnabled(true);
            final UpMenuItem copyLinkItem =
                    titleView.findMenuItem(R.id.menu_item_copy_link);

            UpMultiChoiceManager.Delegate delegate = getMultiChoiceDelegate();
            // getMultiChoiceDelegate returns publicCollectionDelegate here, so this check passes
            // and the copy-link item gets its listener.
            if (delegate instanceof UpMultiChoiceManager.PublicCollectionDelegate) {
                final UpMultiChoiceManager.PublicCollectionDelegate
                        publicCollectionDelegate =
                        (UpMultiChoiceManager.PublicCollectionDelegate) delegate;
                copyLinkItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL serves as both the clip label and the clip text.
                        String url = publicCollectionDelegate.getCollectionName();
                        ClipboardManager clipboard = (ClipboardManager)
                                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(url, url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getActivity(), R.string.share_link_copied, Toast.LENGTH_SHORT).show();
                        // The menu item's popup is dismissed once the link has been copied and the
                        // toast shown.
                        copyLinkItem.getPopupWindow().dismiss();
                    }
                });
            }
        }
        // Logged on every activity creation with the children of the data array, whether or not
        // the title bar was set up.
        CollectionAnalytics.logViewPublishedCollection(getDataArray().getChildren());
    }

    @Override
    protected UpMultiChoiceManager.Delegate getMultiChoiceDelegate() {
        return publicCollectionDelegate;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.shared_published_collection_title);
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setUrl(String url) {
        // Like setViewId, this only affects code that reads the field later, such as the copy-link
        // action.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int getSelectionFlags() {
        return 2097668;
    }

    @Override
    protected int getPagerMode() {
        return 4;
    }

    @Override
    protected int getPagerActions() {
        return 4325408;
    }

    @Override
    public int getMultiChoiceMode() {
        return 0;
    }

    @Override
    protected boolean isShareEnabled() {
        return true;
    }

}
