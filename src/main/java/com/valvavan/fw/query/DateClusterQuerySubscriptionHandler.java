/*
 * Shared base for date-cluster handlers, which only classes in this package can extend.
 */
package com.valvavan.fw.query;

import valvavan.query.DateClusterQueryResult;

public abstract class DateClusterQuerySubscriptionHandler<R extends DateClusterQueryResult> extends AbstractSubscriptionHandler<R>
{
  DateClusterQuerySubscriptionHandler()
  {
  }
}
