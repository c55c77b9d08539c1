/*
 * Groups document items from a query proxy under one view and one category group, and holds the
 * behavior shared by the cluster kinds. Subclasses pass in a proxy whose results become
 * DocumentItem objects through createConverter, which tags each item with the cluster's view id.
 * Children are removed by document-and-branch identity, items are always ordered by date, and
 * clusters compare by name with null names first. Equality uses the runtime class, category group,
 * proxy and view id.
 */
package com.valvavan.skydroid.data;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.util.DocumentItemComparator;
import com.valvavan.util.Preconditions;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import valvavan.document.DocumentResult;
import valvavan.query.DocumentQueryResult;
import valvavan.views.ViewId;

public abstract class Cluster
    extends QueryBasedDataArray<DocumentResult, DocumentItem>
    implements CategoryGroup.Provider, Comparable<Cluster> {
  private final CategoryGroup categoryGroup;
  private ViewId viewId;

  protected Cluster(ViewId viewId, CategoryGroup categoryGroup,
      QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy) {
    super(queryProxy);
    this.viewId = viewId;
    this.categoryGroup = categoryGroup;
  }


  /**
   * The converter captures viewId, so every item it builds belongs to that view; a null viewId
   * fails here, at creation, rather than later inside the converter.
   */
  protected static final QueryResultToItemConverter<DocumentItem, DocumentQueryResult> createConverter(
      final ViewId viewId) {
    Preconditions.checkNotNull(viewId, "viewid");
    return new QueryResultToItemConverter<DocumentItem, DocumentQueryResult>() {
      @Override
      public DocumentItem itemFromQueryResult(DocumentQueryResult queryResult) {
        return DocumentItemFactory.getInstance().createFromDocumentResult(queryResult, viewId);
      }
    };
  }



  @Override
  protected List<DocumentItem> removeChildren(List<DocumentItem> currentChildren,
      List<DocumentItem> toRemove) {
    // Works on a copy, so the caller's list is left untouched and the filtered copy is returned.
    List<DocumentItem> newChildren = Lists.newArrayList(currentChildren);
    Iterator<DocumentItem> iter = newChildren.listIterator();
    while (iter.hasNext()) {
      DocumentItem item = iter.next();
      for (DocumentItem targetItem : toRemove) {
        // Matches on document and branch id, so an item is dropped even when toRemove holds a
        // different object for the same document; break stops scanning after the first match.
        if (item.isSameDocAndBranchId(targetItem)) {
          iter.remove();
          break;
        }
      }
    }
    return newChildren;
  }


  @Override
  public int compareTo(Cluster another) {
    // A null argument compares as equal (0); otherwise a null name sorts first, e.g. "B" against
    // null gives 1 and null against "B" gives -1.
    if (another != null) {
      String myName = getName();
      String otherName = another.getName();
      if (myName != null) {
        if (otherName != null) {
          return myName.compareTo(otherName);
        } else {
          return 1;
        }
      } else {
        if (otherName != null) {
          return -1;
        } else {
          return 0;
        }
      }
    }
    return 0;
  }

  @Override
  public Comparator<DocumentItem> getResultsComparator() {
    // Cluster items are always sorted by date
    return DocumentItemComparator.SORT_DATE_COMPARATOR;
  }

  @Override
  public CategoryGroup getCategoryGroup() {
    return categoryGroup;
  }

  public ViewId getViewId() {
    return viewId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    Cluster cluster = (Cluster) o;
    // Compared by reference, which is sound because the switch in ClusterArray shows CategoryGroup
    // is an enum.
    if (categoryGroup != cluster.categoryGroup)
      return false;
    // When this cluster's proxy is null, the proxy check is skipped entirely.
    if (queryProxy() != null && !queryProxy().equals(cluster.queryProxy()))
      return false;
    return viewId.equals(cluster.viewId);

  }

  @Override
  public int hashCode() {
    int result = categoryGroup != null ? categoryGroup.hashCode() : 0;
    // Standard 31-multiplier combination of the same three fields equals uses, with null mapped to
    // 0.
    result = 31 * result + (queryProxy() != null ? queryProxy().hashCode() : 0);
    result = 31 * result + (viewId != null ? viewId.hashCode() : 0);
    return result;
  }

}
