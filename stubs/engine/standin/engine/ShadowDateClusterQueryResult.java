/*
 * Stands in for the natives of valvavan.query.DateClusterQueryResult (photo and document month
 * clusters): year, month, the unknown-date cluster and the query of its documents.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.ClusterRow;

@Implements(className = "valvavan.query.DateClusterQueryResult")
public class ShadowDateClusterQueryResult {
  private static ClusterRow row(long handle) {
    return SubscriptionNatives.data(handle, ClusterRow.class);
  }

  @Implementation protected static long nGetClusterContentQuery(long handle) { return Handles.put(row(handle).contentQuery()); }
  @Implementation protected static int nGetYear(long handle) { ClusterRow r = row(handle); return r == null ? 0 : r.year; }
  @Implementation protected static int nGetMonth(long handle) { ClusterRow r = row(handle); return r == null ? 0 : r.month; }
  @Implementation protected static boolean nIsUnknownCluster(long handle) { ClusterRow r = row(handle); return r != null && r.unknown; }

  @Implementation
  protected byte[] getViewIdCore(long handle) {
    ClusterRow r = row(handle);
    return r == null ? null : r.viewId.clone();
  }
}
