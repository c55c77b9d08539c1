/*
 * Stands in for the natives of valvavan.tasks.DeleteCommentTask: deletes a comment.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.DeleteCommentTask")
public class ShadowDeleteCommentTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] commentId, long ctx) {
    Task t = TaskNatives.make(Task.Kind.DELETE_COMMENT, viewId, null, null, null, ctx);
    t.commentId = TaskNatives.copy(commentId);
    return Handles.put(t);
  }
}
