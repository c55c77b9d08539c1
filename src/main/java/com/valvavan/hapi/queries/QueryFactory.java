/*
 * Turns a nonzero native query reference into a typed Query wrapper. A native call gives a
 * result-type index, UpTypeMapper maps it to a QueryResultType, and QueryRegistry builds the
 * matching query class.
 */
package com.valvavan.hapi.queries;

import com.valvavan.util.QueryRegistry;
import com.valvavan.util.QueryResultType;
import com.valvavan.util.UpTypeMapper;

import valvavan.core.UpCoreException;
import valvavan.hapi.queries.Query;
import valvavan.hapi.queries.QueryForClusters;
import valvavan.hapi.queries.QueryForUserViews;
import valvavan.hapi.queries.QueryForViewContents;
import valvavan.hapi.queries.QueryForViewUsers;

public class QueryFactory {

  public static Query<?> createQuery(long reference) {
    // Zero is rejected before any native call is made with the reference.
    if (reference == 0L) {
      throw new IllegalArgumentException("reference cannot be 0");
    }

    // The native index goes through the UpTypeMapper singleton, so the switch compares enum
    // constants rather than raw numbers.
    QueryResultType queryResultType = UpTypeMapper.getInstance().getTypeForIndex(getResultType(reference));

    // Each result type picks one query kind, e.g. UserQueryResult yields QueryForViewUsers; any
    // other type throws UpCoreException naming the reference and its type name.
    switch (queryResultType) {
      case UserQueryResult:
        return QueryRegistry.getInstance().fromReference(reference, QueryResultType.QueryForViewUsers, QueryForViewUsers.class);
      case DocumentQueryResult:
        return QueryRegistry.getInstance().fromReference(reference, QueryResultType.QueryForViewContents, QueryForViewContents.class);
      case ViewQueryResult:
        return QueryRegistry.getInstance().fromReference(reference, QueryResultType.QueryForUserViews, QueryForUserViews.class);
      case ClusterQueryResult:
        return QueryRegistry.getInstance().fromReference(reference, QueryResultType.QueryForClusters, QueryForClusters.class);
      default:
        throw new UpCoreException("Cannot create query from reference: " + reference + ", type name: " + UpTypeMapper.getTypeName(reference));
    }
  }

  private static native int getResultType(long reference);
}
