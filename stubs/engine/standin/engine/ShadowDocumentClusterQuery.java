/*
 * Stands in for the natives of valvavan.query.DocumentClusterQuery: the view's documents grouped by month
 * (see Queries.DateClusterSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.query.DocumentClusterQuery")
public class ShadowDocumentClusterQuery {
  @Implementation
  protected static long nCreateForView(byte[] viewId) {
    return Handles.put(new Queries.DateClusterSpec(viewId, Keys.UI_DOCUMENT));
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
