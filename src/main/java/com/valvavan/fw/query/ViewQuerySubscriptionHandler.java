package com.valvavan.fw.query;

import java.util.List;

import valvavan.views.ViewQueryResult;

/**
 * The native handler comes from a native factory, and callback vectors are exposed as
 * VectorListOfViewResults.
 */
public final class ViewQuerySubscriptionHandler extends AbstractSubscriptionHandler<ViewQueryResult>
{
  public ViewQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<ViewQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfViewResults(vectorH);
  }
}
