/*
 * Stands in for the natives of valvavan.query.ArtistClusterQueryResult: one artist, its albums
 * query and its tracks query.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.ArtistRow;

@Implements(className = "valvavan.query.ArtistClusterQueryResult")
public class ShadowArtistClusterQueryResult {
  private static ArtistRow row(long handle) {
    return SubscriptionNatives.data(handle, ArtistRow.class);
  }

  @Implementation protected static boolean nIsUnknown(long handle) { ArtistRow r = row(handle); return r != null && r.canonical == null; }
  @Implementation protected static String nGetArtistDisplayName(long handle) { ArtistRow r = row(handle); return r == null ? null : r.display; }
  @Implementation protected static String nGetArtistCanonicalName(long handle) { ArtistRow r = row(handle); return r == null ? null : r.canonical; }
  @Implementation protected static long nGetAlbumQuery(long handle) { return Handles.put(row(handle).albumQuery()); }
  @Implementation protected static long nGetTrackQuery(long handle) { return Handles.put(row(handle).trackQuery()); }

  @Implementation
  protected byte[] getViewIdCore(long handle) {
    ArtistRow r = row(handle);
    return r == null ? null : r.viewId.clone();
  }
}
