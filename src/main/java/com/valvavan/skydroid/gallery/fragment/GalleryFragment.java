/*
 * Supplies the photos-and-videos screen to PowerUpFragment: the data is every cluster of the
 * category group from getCategoryGroup, and each section is shown through a MosaicAdapter. The
 * navigation state holds a NodeWhere node followed by a NodeWhat node.
 */
package com.valvavan.skydroid.gallery.fragment;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ClusterArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.drilldown.model.NodeWhat;
import com.valvavan.skydroid.drilldown.model.NodeWhere;
import com.valvavan.skydroid.fragments.PowerUpFragment;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends PowerUpFragment<AbstractDataArray> {
  private static final String logTag = "GalleryFragment";

  @Override
  protected AbstractDataArray createDataArray() {
    return createClusterArray();
  }

  /**
   * Makes one adapter per section, in section order, and gives each section the next scroll
   * position. Each adapter is registered for its own section's data changes, but pagination is not
   * enabled here.
   */
  @Override protected ArrayList buildSections(List<AbstractDataArray> sections,
      int scrollPosition) {
    ArrayList sectionAdapters = Lists.newArrayList();
    for (AbstractDataArray section : sections) {
      MosaicAdapter adapter =
          new MosaicAdapter(getActivity(), section, getItemSelectedListener(), scrollPosition);
      section.addOnDataChangedListener(adapter.getDataChangedListener());
      sectionAdapters.add(adapter);
      scrollPosition++;
    }
    return sectionAdapters;
  }

  protected AbstractDataArray createClusterArray() {
    // Reads getCategoryGroup rather than naming PHOTOS_AND_VIDEOS, so a subclass that overrides
    // getCategoryGroup also changes which clusters are loaded.
    return ClusterArray.all(getCategoryGroup());
  }

  @Override
  protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
    return AbstractAnalyticsEvent.ViewType.PHOTOS_AND_VIDEOS_TOP;
  }

  @Override
  protected CategoryGroup getCategoryGroup() {
    return CategoryGroup.PHOTOS_AND_VIDEOS;
  }

  @Override
  public NavigationState getNavigationState() {
    List<Node> nodes = Lists.newArrayList();
    nodes.add(new NodeWhere());
    nodes.add(new NodeWhat());
    // The node list is built fresh on each call, so every caller gets a new NavigationState.
    return new NavigationState(nodes, CategoryGroup.PHOTOS_AND_VIDEOS);
  }

  @Override
  public String getTitleText() {
    return getResources().getString(R.string.drawer_menu_item_photos_and_videos);
  }

  @Override
  protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
    return DrawerNavigationModelItem.Type.Gallery;
  }
}
