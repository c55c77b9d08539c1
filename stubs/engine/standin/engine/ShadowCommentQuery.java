/*
 * Stands in for the natives of valvavan.comment.CommentQuery: the comments on a document, oldest
 * first (see Queries.CommentSpec).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.comment.CommentQuery")
public class ShadowCommentQuery {
  @Implementation
  protected static int nCompareResults(long a, long b) {
    return SubscriptionNatives.compare(a, b);
  }

  @Implementation
  protected static long nCreate(byte[] viewId, byte[] docId, byte[] revId, byte[] branchId) {
    return Handles.put(new Queries.CommentSpec(viewId, docId, revId, branchId));
  }

  @Implementation
  protected static long nCreateSubscription(long query, long system, long handler) {
    return SubscriptionNatives.subscribe(query, system, handler);
  }
}
