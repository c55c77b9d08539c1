/*
 * Provides a query-backed list of view clusters shaped by two construction choices: whether the
 * home view is shown, and whether link views, non-link views or both are kept. Query results are
 * converted to clusters and passed through a filter that drops archive views. When the home view
 * is included, they are sorted with home first and newest first. Incoming updates refresh matching
 * existing clusters in place by view id before being merged. applyFilterWithDelegate swaps the
 * default filter for one that also hides the delegate's current cluster.
 */
package com.valvavan.skydroid.data;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

public abstract class AbstractViewClusterArray<V extends ViewCluster> extends QueryBasedDataArray<ViewQueryResult, V>
        implements CategoryGroup.Provider {
  private String TAG = AbstractViewClusterArray.class.getSimpleName();

  /**
   * Puts the home view before everything, then clusters with a modified date before those without
   * one. Among dated clusters, later dates come before earlier ones because the right side is
   * compared against the left.
   */
  private final Comparator<V> dateModResultsComparator = new Comparator<V>() {
    @Override
    public int compare(final V leftHandSide, final V rightHandSide) {
      if (leftHandSide.getType() == ViewType.HOME) {
        return -1;
      } else if (rightHandSide.getType() == ViewType.HOME) {
        return 1;
      }

      if ((leftHandSide.getDateModified() == null) && (rightHandSide.getDateModified() == null)) {
        return 0;
      } else if (leftHandSide.getDateModified() == null) {
        return  1;
      } else if (rightHandSide.getDateModified() == null) {
        return -1;
      } else {
        return rightHandSide.getDateModified().compareTo(leftHandSide.getDateModified());
      }
    }
  };

  /**
   * Home is decided by the constructor flag alone; every other item must not be an archive view,
   * and under a link filter it must also be, or not be, a link. SHOW_ALL falls through to the
   * archive check only.
   */
  private final Filter<V> defaultFilter = new Filter<V>() {
    @Override
    public boolean include(V item) {
      boolean includeNoneSystemViews = item.getType() != ViewType.ARCHIVE;

      if (item.getType() == ViewType.HOME) {
        return isIncludingHomeView();
      } else if (getViewFilter() == ViewFilter.SHOW_LINK_ONLY) {
        return (includeNoneSystemViews && item.isLink());
      } else if (getViewFilter() == ViewFilter.SHOW_NON_LINK_ONLY) {
        return (includeNoneSystemViews && !item.isLink());
      }

      return includeNoneSystemViews;
    }
  };

  private final boolean includeHomeView;

  private final ViewFilter viewFilter;

  protected enum ViewFilter {
    SHOW_LINK_ONLY,
    SHOW_NON_LINK_ONLY,
    SHOW_ALL
  }

  /**
   * A null converter selects createConverter's default. Any initial cache becomes the children
   * before the default filter and post processor are installed.
   */
  protected AbstractViewClusterArray(QueryResultToItemConverter<V, ViewQueryResult> converter, List<V> initialCache,
                                     boolean includeHomeView, ViewFilter viewFilter) {
    super(buildQueryProxy(converter != null ? converter : createConverter()));
    this.includeHomeView = includeHomeView;
    this.viewFilter = viewFilter;

    if (initialCache != null) {
      setChildren(initialCache);
    }
    queryProxy().filter(createDefaultLoopFilter());

    // Results are sorted only when the home view is included, so that flag also decides whether
    // they get the comparator's order.
    setPostProcessor(new PostProcessor<V>() {
      @Override
      public List<V> postProcess(final List<V> views) {
        if (isIncludingHomeView()) {
          Collections.sort(views, getResultsComparator());
        }
        return views;
      }
    });
  }

  /**
   * Each new child is matched against existing children by view id, and a match updates the
   * existing object, which is kept in updatedList. Existing children with no match stay in
   * tempList. New children that match nothing end up in neither list. Both lists then go to
   * mergeNewResults.
   */
  @Override
  protected List<V> onResultsUpdatedInternal(final List<V> newChildren) {
    List<V> tempList = Lists.newArrayList(getChildren());
    List<V> updatedList = Lists.newArrayList();

    for (V newChild : newChildren) {
      for (final V existingChild : tempList) {
        if (existingChild.getViewId().equals(newChild.getViewId())) {
          existingChild.updateFromViewCluster(newChild);
          updatedList.add(existingChild);
          break;
        }
      }
    }

    tempList.removeAll(updatedList);

    return mergeNewResults(tempList, updatedList);
  }

  private static <V extends ViewCluster> QueryProxy<V, ViewQueryResult> buildQueryProxy(
      QueryResultToItemConverter<V, ViewQueryResult> converter) {

    return new CppQueryProxy<>(ViewQuery.newBuilder(), converter);
  }

  /**
   * Builds each cluster from the query result's type, id, name, date, user ids, public flag and
   * link flag, then casts it to V.
   */
  private static <V> QueryResultToItemConverter createConverter() {
    return new QueryResultToItemConverter<V, ViewQueryResult>() {
      @Override
      public V itemFromQueryResult(ViewQueryResult queryResult) {
        return (V) ViewCluster.create(
            queryResult.getType(),
            queryResult.getViewId(),
            queryResult.getName(),
            queryResult.getDate(),
            queryResult.getUserIds(),
            queryResult.isPublic(),
            queryResult.isLink());

      }
    };
  }

  @Override
  public Comparator<V> getResultsComparator() {
    return this.dateModResultsComparator;
  }

  /**
   * With the home view excluded, an update counts only if it holds a non-home cluster, so an empty
   * or home-only list returns false. With home included, every update counts.
   */
  @Override
  protected boolean isUpdateRelevant(List<V> updatedView) {
    if (!isIncludingHomeView()) {
      for (V viewCluster : updatedView) {
        if (viewCluster.getType() != ViewType.HOME) {
          return true;
        }
      }

      return false;
    }

    return true;
  }

  protected boolean isIncludingHomeView() {
    return this.includeHomeView;
  }

  private  ViewFilter getViewFilter() {
    return this.viewFilter;
  }

  private Filter<V> createDefaultLoopFilter() {
    return this.defaultFilter;
  }

  /**
   * Applies the home and archive rules itself. When a delegate is set, it also rejects the
   * delegate's default cluster. It then defers to the default filter's link rules.
   */
  protected class AddToCollectionDelegateFilter implements Filter<V> {
    private final AddToCollectionSheet.Delegate delegate;

    public AddToCollectionDelegateFilter(AddToCollectionSheet.Delegate delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean include(V item) {
      if (item.getType() == ViewType.HOME) {
        return isIncludingHomeView();
      }

      if (item.getType() == ViewType.ARCHIVE) {
        return false;
      }

      if (delegate == null) {
        return defaultFilter.include(item);
      }

      // the delegate's own view is never offered as a target
      ViewCluster currentView = delegate.getDefaultCluster();
      if (currentView != null && currentView.equals(item)) {
        return false;
      }

      return defaultFilter.include(item);
    }

    protected AddToCollectionSheet.Delegate getDelegate() {
      return this.delegate;
    }
  }

  /**
   * Replaces the filter the constructor installed on the query proxy.
   */
  public void applyFilterWithDelegate(AddToCollectionSheet.Delegate delegate) {
    queryProxy().filter(new AddToCollectionDelegateFilter(delegate));
  }

  @Override
  public CategoryGroup getCategoryGroup() {
    return CategoryGroup.COLLECTION;
  }

  @Override
  public String getName() {
    return "User Views";
  }
}
