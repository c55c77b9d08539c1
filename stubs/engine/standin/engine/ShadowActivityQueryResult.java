/*
 * Stands in for the natives of valvavan.activityfeed.ActivityQueryResult: one activity (who did
 * what to which documents in which view) and the queries of its documents, comments and upload
 * progress.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.ActivityRow;

@Implements(className = "valvavan.activityfeed.ActivityQueryResult")
public class ShadowActivityQueryResult {
  private static ActivityRow row(long handle) {
    ActivityRow r = SubscriptionNatives.data(handle, ActivityRow.class);
    if (r == null) {
      throw new IllegalStateException("not an activity result");
    }
    return r;
  }

  @Implementation protected static long nGetActivityId(long h) { return row(h).id; }
  @Implementation protected static int nGetActivityType(long h) { return row(h).type; }
  @Implementation protected static int nGetFileCategory(long h) { return row(h).fileCategory; }
  @Implementation protected static long nGetTimestamp(long h) { return row(h).timestamp; }
  @Implementation protected static long[] nGetInitiators(long h) { return row(h).initiators.clone(); }
  @Implementation protected static long nGetInitiator(long h) { long[] i = row(h).initiators; return i.length == 0 ? 0 : i[0]; }
  @Implementation protected static long[] nGetRecipients(long h) { return row(h).recipients.clone(); }
  @Implementation protected static long nGetNumberOfDocuments(long h, int category) { return row(h).count(Keys.uiCategoryForCode(category)); }
  @Implementation protected static long nGetNumberOfDuplicatedDocuments(long h) { return row(h).duplicates; }
  @Implementation protected static boolean nIsViewDeleted(long h) { return row(h).viewDeleted; }
  @Implementation protected static String nGetPreviousViewName(long h) { return row(h).previousName; }
  @Implementation protected static boolean nIsViewPublic(long h) { return row(h).viewPublic; }
  @Implementation protected static int nGetApplicationInstanceId(long h) { return row(h).instanceId; }
  @Implementation protected static String nGetNewViewName(long h) { return row(h).newName; }

  @Implementation
  protected static long nGetContentQuery(long h, int category, long expiration) {
    return Handles.put(row(h).contentQuery(Keys.uiCategoryForCode(category)));
  }

  @Implementation
  protected static long nGetUploadProgressQuery(long h) {
    ActivityRow r = row(h);
    if (r.type != Cloud.A_UPLOAD || r.initiators.length == 0) {
      return 0L;
    }
    return Handles.put(new Queries.UploadSpec(r.initiators[0], r.instanceId, r.uploadGroupId, false));
  }

  @Implementation
  protected static long nGetCommentQuery(long h) {
    ActivityRow r = row(h);
    if (r.commentDoc == null) {
      return 0L;
    }
    return Handles.put(new Queries.CommentSpec(r.viewId, r.commentDoc, r.commentRev, r.commentBranch));
  }

  @Implementation
  protected byte[] getViewIdCore(long h) {
    ActivityRow r = SubscriptionNatives.data(h, ActivityRow.class);
    return r == null || r.viewId == null ? null : r.viewId.clone();
  }
}
