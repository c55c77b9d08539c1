/*
 * Shows the hidden files of one category group as a mosaic grid under a sticky header. newInstance
 * stores both the cluster and its category group, but only the group is written to the saved
 * state. onCreate restores the group before the base class runs, so createDataArray can rebuild
 * the cluster through getOrCreateCluster. createAdapter expects the HiddenCluster from
 * createDataArray and wraps it for display, and a header click acts as a back press when selection
 * is off.
 */
package com.valvavan.skydroid.hide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.HiddenCluster;
import com.valvavan.skydroid.fragments.MixedFiletypeFragment;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

/**
 * List all files that are hidden.
 */
public class HiddenFilesFragment extends MixedFiletypeFragment {
  private static final String logTag = "HiddenFilesFragment";
  private static final String categoryGroupKey = "HiddenFilesFragment.CATEGORY_GROUP";

  /**
   * The cluster itself is not saved. After recreation only categoryGroup comes back, and
   * getOrCreateCluster builds a new cluster from it. Until a cluster exists, getTitleText
   * returns null.
   */
  private HiddenCluster cluster;
  private CategoryGroup categoryGroup;

  /**
   * The cluster must be non-null, since its category group is read here, and that group is what
   * survives recreation.
   */
  public static HiddenFilesFragment newInstance(HiddenCluster cluster) {
    HiddenFilesFragment instance = new HiddenFilesFragment();
    instance.setCluster(cluster);
    instance.setCategoryGroup(cluster.getCategoryGroup());
    return instance;
  }

  /**
   * Create a recycler adapter for the given hidden cluster.
   */
  @Override
  protected RecyclerView.Adapter createAdapter(Context context, DataArray data,
      SelectionHelper.OnClusteredItemSelectedListener clickedItemListener)
  {
    // The cast holds because createDataArray returns a HiddenCluster, and any other DataArray
    // would cause a ClassCastException.
    return createHiddenAdapter(context, (HiddenCluster)data, clickedItemListener);
  }

  @Override
  protected DataArray createDataArray() {
    return getOrCreateCluster();
  }

  protected HiddenCluster getOrCreateCluster() {
    if (cluster == null) {
      // A cluster is built only when none was set, for example after recreation when only
      // categoryGroup was restored. The result is kept and returned on later calls.
      cluster = HiddenCluster.all(categoryGroup);
    }
    return cluster;
  }

  protected RecyclerView.Adapter createHiddenAdapter(Context context,
      HiddenCluster section,
      SelectionHelper.OnClusteredItemSelectedListener clickedItemListener)
  {
    // Requires a Skydroid activity. The single MosaicAdapter starts at scroll position 0 and is
    // the only section of the StickyHeaderAdapter.
    UpMultiChoiceManager multiChoiceManager = getSkydroidActivity().getMultiChoiceManager();
    MosaicAdapter adapter = new MosaicAdapter(context, section, clickedItemListener, 0);
    return new StickyHeaderAdapter(multiChoiceManager,
        Lists.<SectionAdapter>newArrayList(adapter), headerClickListener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState != null) {

      UpLog.error(logTag,
          "Restoring ui category from saved bundle instance "
              + savedInstanceState.getString(categoryGroupKey));
      // Restored before super.onCreate, so categoryGroup is already set when the base class's
      // onCreate runs.
      categoryGroup = CategoryGroup.valueOf(savedInstanceState.getString(categoryGroupKey));
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    // The white background goes on the root view built by the base class, and that same view is
    // returned.
    getRootView().setBackgroundColor(getResources().getColor(R.color.white));
    return getRootView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    UpLog.error(logTag, "saving hidden files instance state " + categoryGroup.name());
    // Saves only the group's name, so categoryGroup must have been set by newInstance or by a
    // restore before state is saved.
    outState.putString(categoryGroupKey, categoryGroup.name());
  }

  public void setCluster(HiddenCluster cluster) {
    this.cluster = cluster;
  }

  @Override
  public String getTitleText() {
    return cluster == null ? null : cluster.getName();
  }

  public void setCategoryGroup(CategoryGroup categoryGroup) {
    this.categoryGroup = categoryGroup;
  }

  //-------------------------------------------------------------------------------------------------
  // Multi-choice and pager settings
  //-------------------------------------------------------------------------------------------------
  @Override public int getSelectionFlags() {
    return 192;
  }

  @Override protected int getPagerMode() {
    return 64;
  }

  @Override protected int getPagerActions() {
    return 0x004200A0;
  }

  @Override public int getMultiChoiceMode() {
    return 0;
  }

  /**
   * Field initializers run when the fragment is constructed, so this listener exists before
   * createHiddenAdapter passes it to the StickyHeaderAdapter.
   */
  private PinnedHeaderAdapter.OnFloatingHeaderClickedListener headerClickListener =
      new PinnedHeaderAdapter.OnFloatingHeaderClickedListener() {
        @Override public void onHeaderClicked(View view, int id) {
          // A header click is ignored while selection is enabled, and otherwise it acts like
          // pressing back. Long clicks on the header do nothing.
          if (!SelectionHelper.getInstance().isSelectionEnabled()) {
            getActivity().onBackPressed();
          }
        }

        @Override public void onHeaderLongClicked(View view, int id) {
          return;
        }
      };
}
