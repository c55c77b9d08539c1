/*
 * Stands in for the natives of valvavan.tasks.AbstractDocumentTask: the ids of the document a task works on.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.tasks.AbstractDocumentTask")
public class ShadowAbstractDocumentTask {
  @Implementation protected static byte[] nGetDocId(long task) { return TaskNatives.docId(task); }
  @Implementation protected static byte[] nGetRevId(long task) { return TaskNatives.revId(task); }
  @Implementation protected static byte[] nGetBranchId(long task) { return TaskNatives.branchId(task); }
}
