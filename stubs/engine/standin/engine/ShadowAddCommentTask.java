/*
 * Stands in for the natives of valvavan.tasks.AddCommentTask: comments on a document.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AddCommentTask")
public class ShadowAddCommentTask {
  @Implementation
  protected static long nCreate(long q, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId,
      String body, long ctx) {
    Task t = TaskNatives.make(Task.Kind.ADD_COMMENT, viewId, docId, revId, branchId, ctx);
    t.text = body;
    return Handles.put(t);
  }

  @Implementation protected static byte[] nGetCreatedCommentId(long task) { return TaskNatives.createdCommentId(task); }
}
