/*
 * Stands in for the natives of valvavan.query.ArtistClusterQuery: the view's music grouped by
 * artist (see Queries.ArtistSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.query.ArtistClusterQuery")
public class ShadowArtistClusterQuery {
  @Implementation
  protected static long nCreateForView(byte[] viewId) {
    return Handles.put(new Queries.ArtistSpec(viewId));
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
