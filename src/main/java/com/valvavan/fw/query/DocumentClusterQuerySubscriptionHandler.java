/*
 * Document cluster form of the date-cluster handler: native code creates the handler object, and
 * each callback vector is read as document cluster results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.query.DocumentClusterQueryResult;

public final class DocumentClusterQuerySubscriptionHandler extends DateClusterQuerySubscriptionHandler<DocumentClusterQueryResult>
{
  public DocumentClusterQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<DocumentClusterQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfDocumentClusterResults(vectorH);
  }
}
