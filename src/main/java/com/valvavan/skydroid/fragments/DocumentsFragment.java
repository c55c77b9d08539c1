/*
 * Supplies the documents screen to the PowerUpFragment base: the data is every cluster of the
 * DOCUMENTS group, and each section is shown through a DocumentsListAdapter. buildSections makes
 * one adapter per section, hooks it to that section's data-change events and turns pagination on.
 * createClusterAdapter makes a plain adapter for a single search-result cluster. The navigation
 * state is a single NodeWhat node under DOCUMENTS.
 */
package com.valvavan.skydroid.fragments;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ClusterArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.documents.adapter.DocumentsListAdapter;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.drilldown.model.NodeWhat;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class DocumentsFragment extends PowerUpFragment<AbstractDataArray> {

  private static final String logTag = "DocumentsFragment";

  @Override
  protected ClusterArray createDataArray() {
    return createClusterArray();
  }

  /**
   * Every cluster of the DOCUMENTS group. createDataArray returns it as this fragment's data.
   */
  protected ClusterArray createClusterArray() {
    return ClusterArray.all(CategoryGroup.DOCUMENTS);
  }

  @Override
  protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
    return DrawerNavigationModelItem.Type.Documents;
  }

  @Override
  protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
    return AbstractAnalyticsEvent.ViewType.DOCUMENTS;
  }

  @Override
  protected CategoryGroup getCategoryGroup() {
    return CategoryGroup.DOCUMENTS;
  }

  @Override
  public NavigationState getNavigationState() {
    List<Node> nodes = Lists.newArrayList();
    nodes.add(new NodeWhat());
    return new NavigationState(nodes, CategoryGroup.DOCUMENTS);
  }

  @Override
  public String getTitleText() {
    return getResources().getString(R.string.drawer_menu_item_documents);
  }


  /**
   * scrollPosition is the position given to the first section, and each following section gets the
   * next value, so three sections starting at 5 get adapters at 5, 6 and 7. The returned list
   * holds the adapters in section order.
   */
  @Override protected ArrayList buildSections(List<AbstractDataArray> sections, int scrollPosition) {
    ArrayList sectionAdapters = Lists.newArrayList();
    for (AbstractDataArray section : sections) {
      DocumentsListAdapter adapter = new DocumentsListAdapter(getActivity(), section,
          getItemSelectedListener(), scrollPosition);
      // Registering the adapter's listener on its own section lets changes to that section's data
      // reach the adapter.
      section.addOnDataChangedListener(adapter.getDataChangedListener());
      adapter.setPaginationEnabled(true);
      sectionAdapters.add(adapter);
      scrollPosition++;
    }
    return sectionAdapters;
  }

  /**
   * Unlike the adapters from buildSections, this one is not registered for data changes and has no
   * pagination enabled.
   */
  @Override protected AbstractDataArrayAdapter createClusterAdapter(SearchResultsCluster cluster, int scrollPosition) {
    return new DocumentsListAdapter(getActivity(), cluster, getItemSelectedListener(), scrollPosition);
  }




  @Override protected boolean isCondensedAllowed() {
    // True for a null adapter or any adapter other than StickyHeaderAdapter, and getItemCount() is
    // then never called. For a StickyHeaderAdapter it is true only when getItemCount() is non-zero.
    return !(getCurrentAdapter() instanceof StickyHeaderAdapter) ||
        getCurrentAdapter().getItemCount() != 0;
  }





  /**
   * Returns 3 for every adapter, because the argument is not examined.
   */
  @Override protected int getSearchSectionType(AbstractDataArrayAdapter adapter) {
    return 3;
  }
}
