/*
 * Forwards each page-load request to the query proxy it is given at construction, which cannot be
 * replaced afterwards.
 */
package com.valvavan.skydroid.data;

import com.valvavan.util.Preconditions;

public class QueryController implements DataController {
  private final QueryProxy queryProxy;

  public QueryController(QueryProxy queryProxy) {
    Preconditions.checkNotNull(queryProxy, "queryProxy");
    this.queryProxy = queryProxy;
  }

  @Override
  public void loadNextPage() {
    queryProxy.loadNextPage();
  }
}
