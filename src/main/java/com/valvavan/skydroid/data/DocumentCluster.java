/*
 * Cluster whose documents come from a caller-supplied document query builder rather than a date
 * cluster result. It applies the default limit on creation, and its name is fixed text followed by
 * the category group.
 */
package com.valvavan.skydroid.data;

import valvavan.document.DocumentResult;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.views.ViewId;

public final class DocumentCluster extends Cluster {

  private DocumentCluster(ViewId viewId, CategoryGroup categoryGroup,
      QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy) {
    super(viewId, categoryGroup, queryProxy);
    setDefaultLimit();
  }


  @Override
  public String getName() {
    return "DocumentCluster: " + getCategoryGroup();
  }


  public static DocumentCluster createWithDocumentQuery(ViewId viewId, CategoryGroup categoryGroup,
      AbstractQuery.AbstractQueryBuilder<DocumentQuery, DocumentQueryResult> queryBuilder) {
    // Wraps the builder in a CppQueryProxy whose converter tags each document item with viewId.
    CppQueryProxy<DocumentItem, DocumentQuery, DocumentQueryResult> queryProxy = new CppQueryProxy<>(
        queryBuilder, createConverter(viewId));
    return new DocumentCluster(viewId, categoryGroup, queryProxy);
  }
}
