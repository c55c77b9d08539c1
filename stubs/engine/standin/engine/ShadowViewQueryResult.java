/*
 * Stands in for the natives of valvavan.views.ViewQueryResult: one view's id, type, name,
 * visibility, whether it is a share link, members and last change.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.ViewRow;

/**
 * A handle with no ViewRow yields null, 0 or false; otherwise the view id and user ids come back
 * cloned.
 */
@Implements(className = "valvavan.views.ViewQueryResult")
public class ShadowViewQueryResult {
  private static ViewRow row(long handle) {
    return SubscriptionNatives.data(handle, ViewRow.class);
  }

  @Implementation protected static byte[] nGetViewId(long handle) { ViewRow r = row(handle); return r == null ? null : r.id.clone(); }
  @Implementation protected static long nGetType(long handle) { ViewRow r = row(handle); return r == null ? 0 : r.type; }
  @Implementation protected static String nGetName(long handle) { ViewRow r = row(handle); return r == null ? null : r.name; }
  @Implementation protected static boolean nIsPublic(long handle) { ViewRow r = row(handle); return r != null && r.isPublic; }
  @Implementation protected static boolean nIsLink(long handle) { ViewRow r = row(handle); return r != null && r.isLink; }
  @Implementation protected static long[] nGetUserIds(long handle) { ViewRow r = row(handle); return r == null ? null : r.userIds.clone(); }
  @Implementation protected static long nGetTimestamp(long handle) { ViewRow r = row(handle); return r == null ? 0 : r.timestamp; }
}
