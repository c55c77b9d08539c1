/*
 * Activity form of the subscription handler: native code creates the handler object, and each
 * result vector from a callback is read as activity results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.activityfeed.ActivityQueryResult;

public class ActivityQuerySubscriptionHandler extends AbstractSubscriptionHandler<ActivityQueryResult>
{
  public ActivityQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();


  @Override
  protected List<ActivityQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfActivityResults(vectorH);
  }
}
