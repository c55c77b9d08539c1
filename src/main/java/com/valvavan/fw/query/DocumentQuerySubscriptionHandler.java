/*
 * Document form of the subscription handler: native code creates the handler object, and callback
 * vectors are read as document results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.query.DocumentQueryResult;

public final class DocumentQuerySubscriptionHandler extends AbstractSubscriptionHandler<DocumentQueryResult>
{
  public DocumentQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<DocumentQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfDocumentResults(vectorH);
  }
}
