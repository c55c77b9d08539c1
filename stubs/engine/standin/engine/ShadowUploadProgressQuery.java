/*
 * Stands in for the natives of valvavan.upload.UploadProgressQuery: the progress of upload groups
 * (see Queries.UploadSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A new query is an UploadSpec(0, 0, 0, true) handle; copying re-registers the source spec through
 * Handles.put, and subscribing and comparing defer to SubscriptionNatives.
 */
@Implements(className = "valvavan.upload.UploadProgressQuery")
public class ShadowUploadProgressQuery {
  @Implementation
  protected static long nCreate() {
    return Handles.put(new Queries.UploadSpec(0, 0, 0, true));
  }

  @Implementation
  protected static long nCreateFromQuery(long query) {
    return Handles.put(Handles.get(query, Queries.UploadSpec.class));
  }

  @Implementation
  protected static long nCreateSubscription(long query, long system, long handler) {
    return SubscriptionNatives.subscribe(query, system, handler);
  }

  @Implementation
  protected static int nCompareResults(long a, long b) {
    return SubscriptionNatives.compare(a, b);
  }
}
