/*
 * Stands in for the natives of valvavan.query.AlbumClusterQueryResult: one album of an artist and
 * its tracks query.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.AlbumRow;

@Implements(className = "valvavan.query.AlbumClusterQueryResult")
public class ShadowAlbumClusterQueryResult {
  private static AlbumRow row(long handle) {
    return SubscriptionNatives.data(handle, AlbumRow.class);
  }

  @Implementation protected static String nGetArtistDisplayName(long handle) { AlbumRow r = row(handle); return r == null ? null : r.artistDisplay; }
  @Implementation protected static String nGetAlbumCanonicalName(long handle) { AlbumRow r = row(handle); return r == null ? null : r.albumCanonical; }
  @Implementation protected static String nGetAlbumDisplayName(long handle) { AlbumRow r = row(handle); return r == null ? null : r.albumDisplay; }
  @Implementation protected static String nGetArtistCanonicalName(long handle) { AlbumRow r = row(handle); return r == null ? null : r.artistCanonical; }
  @Implementation protected static long nGetTrackQuery(long handle) { return Handles.put(row(handle).trackQuery()); }

  @Implementation
  protected byte[] getViewIdCore(long handle) {
    AlbumRow r = row(handle);
    return r == null ? null : r.viewId.clone();
  }
}
