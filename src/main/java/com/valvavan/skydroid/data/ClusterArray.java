/*
 * Builds the top-level list of clusters for one category group in the home view. The private
 * constructor picks a cluster query for the group: photos-and-videos and documents load date
 * clusters, music loads artist clusters, each through a CppQueryProxy whose converter turns every
 * cluster result into a child data array. Any other group is rejected. Children are ordered by
 * CLUSTER_COMPARATOR using the group's sort order, so photo and document date clusters come newest
 * first.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.util.Comparator;

import valvavan.query.AbstractQuery;
import valvavan.query.ArtistClusterQuery;
import valvavan.query.ArtistClusterQueryResult;
import valvavan.query.DocumentClusterQuery;
import valvavan.query.DocumentClusterQueryResult;
import valvavan.query.PhotoClusterQuery;
import valvavan.query.PhotoClusterQueryResult;
import valvavan.views.ViewId;

public class ClusterArray extends QueryBasedDataArray<Object, AbstractDataArray> implements
    CategoryGroup.Provider {
  private static final String TAG = ClusterArray.class.getSimpleName();
  /**
   * Two Clusters compare through Cluster.compareTo, negated for DESCENDING; e.g. Jan 2016 against
   * Dec 2015 gives 201601 - 201512 = 89, negated to -89, so Jan 2016 sorts first. If only one side
   * is a Cluster the result is 1 whichever side it is, and two non-clusters give 0.
   */
  private final Comparator<AbstractDataArray> CLUSTER_COMPARATOR = new Comparator<AbstractDataArray>() {
    @Override
    public int compare(AbstractDataArray lhs, AbstractDataArray rhs) {
      if (lhs instanceof Cluster || rhs instanceof Cluster) {
        if (lhs instanceof Cluster) {
          if (rhs instanceof Cluster) {
            int comparison = ((Cluster) lhs).compareTo((Cluster) rhs);
            return sortOrder == AbstractQuery.SortOrder.DESCENDING ? -comparison : comparison;
          } else {
            return 1;
          }
        }
        return 1;
      }
      return 0;
    }
  };
  private final CategoryGroup categoryGroup;
  private final AbstractQuery.SortOrder sortOrder;

  private ClusterArray(final ViewId viewId, CategoryGroup categoryGroup) {
    super(buildQueryProxy(viewId, categoryGroup));
    this.categoryGroup = categoryGroup;
    // CLUSTER_COMPARATOR reads this field on each compare call rather than capturing it when the
    // comparator is created.
    this.sortOrder = getSortOrderForCategoryGroup(categoryGroup);
  }


  private static AbstractQuery.SortOrder getSortOrderForCategoryGroup(CategoryGroup categoryGroup) {
    // A null categoryGroup throws NullPointerException at this switch.
    switch (categoryGroup) {
      case PHOTOS_AND_VIDEOS:
      case DOCUMENTS:
        return AbstractQuery.SortOrder.DESCENDING;
      default:
        return AbstractQuery.SortOrder.ASCENDING;
    }
  }

  private static QueryProxy<AbstractDataArray, ? extends Object> buildQueryProxy(ViewId viewId,
      CategoryGroup categoryGroup) {

    // Each branch pairs a query builder for the view with the converter for that query's result
    // type.
    switch (categoryGroup) {
      case PHOTOS_AND_VIDEOS: {
        PhotoClusterQuery.Builder builder = PhotoClusterQuery.builder(viewId);
        return new CppQueryProxy<>(builder, createPhotoConverter(viewId));
      }
      case DOCUMENTS: {
        DocumentClusterQuery.Builder builder = DocumentClusterQuery.builderFor(viewId);
        return new CppQueryProxy<>(builder, createDocumentConverter(viewId));
      }
      case MUSIC: {
        ArtistClusterQuery.Builder builder = ArtistClusterQuery.builderFor(viewId);
        return new CppQueryProxy<>(builder, createMusicConverter(viewId));
      }
      default:
        // Any group other than the three above cannot be turned into a cluster query.
        throw new IllegalArgumentException("Invalid category group:" + categoryGroup);
    }
  }

  private static QueryResultToItemConverter<AbstractDataArray, PhotoClusterQueryResult> createPhotoConverter(
      ViewId viewId) {
    // The lambda captures viewId, so every child cluster later queries within the same view.
    return queryResult -> dataItemFromPhotoClusterQueryResult(queryResult, viewId);
  }


  private static DateCluster dataItemFromPhotoClusterQueryResult(
      PhotoClusterQueryResult dacQueryResult, ViewId viewId) {
    // Photo and document cluster results both become DateCluster; only the recorded category group
    // differs.
    return DateCluster.createFromDateClusterQueryResult(CategoryGroup.PHOTOS_AND_VIDEOS,
        dacQueryResult, viewId);
  }

  private static QueryResultToItemConverter<AbstractDataArray, DocumentClusterQueryResult> createDocumentConverter(
      ViewId viewId) {
    return queryResult -> dataItemFromDocumentClusterQueryResult(queryResult, viewId);
  }


  private static DateCluster dataItemFromDocumentClusterQueryResult(
      DocumentClusterQueryResult dacQueryResult, ViewId viewId) {
    return DateCluster.createFromDateClusterQueryResult(CategoryGroup.DOCUMENTS, dacQueryResult,
        viewId);
  }


  private static QueryResultToItemConverter<AbstractDataArray, ArtistClusterQueryResult> createMusicConverter(
      ViewId viewId) {
    // Music cluster results become ArtistCluster children instead of date clusters.
    return queryResult -> ArtistCluster.fromQueryResult(queryResult, viewId);
  }


  public static ClusterArray all(CategoryGroup categoryGroup) {
    // The view is always the home view from settings; no other view can be chosen here.
    ViewId viewId = SkydroidSettings.getInstance().getHomeViewId();
    return new ClusterArray(viewId, categoryGroup);
  }


  @Override
  public CategoryGroup getCategoryGroup() {
    return categoryGroup;
  }

  @Override
  public String getName() {
    return categoryGroup.toString();
  }

  @Override
  public int hashCode() {
    // Hashes only the category group, so arrays for the same group share a hash.
    return categoryGroup.hashCode();
  }

  @Override
  public Comparator<AbstractDataArray> getResultsComparator() {
    return CLUSTER_COMPARATOR;
  }



}
