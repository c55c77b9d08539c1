/*
 * Stands in for the natives of valvavan.views.ViewQuery: the views (collections) the user is a
 * member of (see Queries.ViewSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.views.ViewQuery")
public class ShadowViewQuery {
  @Implementation protected static long nCreate() { return Handles.put(new Queries.ViewSpec()); }

  @Implementation
  protected static long nCreateSubscription(long query, long system, long handler) {
    return SubscriptionNatives.subscribe(query, system, handler);
  }

  @Implementation
  protected static int nCompareResults(long a, long b) {
    return SubscriptionNatives.compare(a, b);
  }
}
