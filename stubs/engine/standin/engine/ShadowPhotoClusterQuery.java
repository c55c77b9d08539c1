/*
 * Stands in for the natives of valvavan.query.PhotoClusterQuery: the view's photos and videos grouped by month
 * (see Queries.DateClusterSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.query.PhotoClusterQuery")
public class ShadowPhotoClusterQuery {
  @Implementation
  protected static long nCreateForView(byte[] viewId) {
    return Handles.put(new Queries.DateClusterSpec(viewId, Keys.UI_PHOTOVIDEO));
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
