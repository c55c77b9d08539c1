/*
 * Stands in for the native object behind valvavan.activityfeed.ActivityContext: the analytics and
 * grouping context every change is tagged with (client, file category, upload group, share
 * transaction, read filters).
 */
package standin.engine;

public final class ActivityCtx {
  public static final int GENERIC = 0, UPLOAD = 1, SHARE = 2, READ = 3;

  public final int kind;
  public final int clientId;
  /** ActivityContext.FileCategory ordinal (same order as valvavan.FileCategory). */
  public final int fileCategory;
  public int uploadGroupId;
  public int uploadType;
  public int importSource;
  public long sessionId;
  public long transactionId;
  public boolean localCoherent, presentation, includeOnlySelf;
  public int dateFilter, geoFilter, fileTypeFilter, sourceFilter;
  public String search;

  public ActivityCtx(int kind, int clientId, int fileCategory) {
    this.kind = kind;
    this.clientId = clientId;
    this.fileCategory = fileCategory;
  }

  @Override
  public String toString() {
    String[] kinds = {"generic", "upload", "share", "read"};
    return "ActivityContext{" + kinds[kind] + ", client " + clientId + ", category " + fileCategory
        + (kind == UPLOAD ? ", group " + uploadGroupId : "")
        + (kind == SHARE ? ", transaction " + transactionId : "") + "}";
  }
}
