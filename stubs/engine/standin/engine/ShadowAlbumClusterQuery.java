/*
 * Stands in for the natives of valvavan.query.AlbumClusterQuery: one artist's albums
 * (see Queries.AlbumSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.query.AlbumClusterQuery")
public class ShadowAlbumClusterQuery {
  @Implementation
  protected static long nCreateSubscription(long query, long system, long handler) {
    return SubscriptionNatives.subscribe(query, system, handler);
  }

  @Implementation
  protected static int nCompareResults(long query, long a, long b) {
    return SubscriptionNatives.compare(a, b);
  }
}
