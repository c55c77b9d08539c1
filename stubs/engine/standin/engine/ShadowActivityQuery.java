/*
 * Stands in for the natives of valvavan.activityfeed.ActivityQuery: the activity feed the user
 * may see, newest first (see Queries.ActivitySpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.activityfeed.ActivityQuery")
public class ShadowActivityQuery {
  @Implementation
  protected static long nCreate(long localGmtOffset) {
    return Handles.put(new Queries.ActivitySpec(localGmtOffset));
  }

  @Implementation
  protected static long nCreateSubscription(long query, long system, long handler) {
    return SubscriptionNatives.subscribe(query, system, handler);
  }

  @Implementation
  protected static int nCompareResults(long query, long a, long b) {
    return SubscriptionNatives.compare(a, b);
  }
}
