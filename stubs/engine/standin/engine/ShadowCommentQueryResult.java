/*
 * Stands in for the natives of valvavan.comment.CommentQueryResult: one comment.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.engine.Queries.CommentRow;

@Implements(className = "valvavan.comment.CommentQueryResult")
public class ShadowCommentQueryResult {
  private static CommentRow row(long handle) {
    CommentRow r = SubscriptionNatives.data(handle, CommentRow.class);
    if (r == null) {
      throw new IllegalStateException("not a comment result");
    }
    return r;
  }

  @Implementation protected static byte[] nGetCommentId(long h) { return row(h).id.clone(); }
  @Implementation protected static long nGetUserId(long h) { return row(h).userId; }
  @Implementation protected static byte[] nGetDocumentId(long h) { return row(h).docId.clone(); }
  @Implementation protected static byte[] nGetBranchId(long h) { return row(h).branchId.clone(); }
  @Implementation protected static long nGetCreatedAt(long h) { return row(h).createdAt; }
  @Implementation protected static String nGetBody(long h) { return row(h).body; }

  @Implementation
  protected byte[] getViewIdCore(long h) {
    CommentRow r = SubscriptionNatives.data(h, CommentRow.class);
    return r == null ? null : r.viewId.clone();
  }
}
