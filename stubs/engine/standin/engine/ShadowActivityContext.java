/*
 * Stands in for the natives of valvavan.activityfeed.ActivityContext (see ActivityCtx).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.activityfeed.ActivityContext")
public class ShadowActivityContext {
  @Implementation
  protected static long nCreateGeneric(int clientId, int fileCategory) {
    return Handles.put(new ActivityCtx(ActivityCtx.GENERIC, clientId, fileCategory));
  }

  @Implementation
  protected static long nCreateUpload(int clientId, int fileCategory, int uploadGroupId,
      int uploadType, int importSourceType, long sessionId, long transactionId,
      boolean isLocalCoherent, boolean isPresentation) {
    ActivityCtx c = new ActivityCtx(ActivityCtx.UPLOAD, clientId, fileCategory);
    c.uploadGroupId = uploadGroupId;
    c.uploadType = uploadType;
    c.importSource = importSourceType;
    c.sessionId = sessionId;
    c.transactionId = transactionId;
    c.localCoherent = isLocalCoherent;
    c.presentation = isPresentation;
    return Handles.put(c);
  }

  @Implementation
  protected static long nCreateShare(int clientId, int fileCategory, long transactionId,
      long sessionId, boolean includeOnlySelf) {
    ActivityCtx c = new ActivityCtx(ActivityCtx.SHARE, clientId, fileCategory);
    c.transactionId = transactionId;
    c.sessionId = sessionId;
    c.includeOnlySelf = includeOnlySelf;
    return Handles.put(c);
  }

  @Implementation
  protected static long nCreateRead(int clientId, int fileCategory, int date, int geo,
      int fileType, int source, String search) {
    ActivityCtx c = new ActivityCtx(ActivityCtx.READ, clientId, fileCategory);
    c.dateFilter = date;
    c.geoFilter = geo;
    c.fileTypeFilter = fileType;
    c.sourceFilter = source;
    c.search = search;
    return Handles.put(c);
  }
}
