/*
 * Shared base for subscriptions whose results are date clusters; its package-private constructor
 * keeps subclasses inside this package.
 */
package com.valvavan.fw.query;

import valvavan.query.DateClusterQueryResult;

public abstract class DateClusterQuerySubscription<R extends DateClusterQueryResult> extends AbstractSubscription<R>
{
  DateClusterQuerySubscription(long nativeHandle)
  {
    super(nativeHandle);
  }
}
