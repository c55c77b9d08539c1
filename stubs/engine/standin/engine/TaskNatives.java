/*
 * Stands in for the native task constructors and id getters of valvavan.tasks.*: builds the
 * engine's Task objects (see Task) from the arguments the Java tasks pass.
 */
package standin.engine;

import java.io.File;
import java.util.Map;

public final class TaskNatives {
  private TaskNatives() {}

  static Task task(long handle) {
    return Handles.get(handle, Task.class);
  }

  static ActivityCtx ctx(long handle) {
    return Handles.find(handle, ActivityCtx.class);
  }

  static byte[] copy(byte[] bytes) {
    return bytes == null ? null : bytes.clone();
  }

  static long create(Task.Kind kind, byte[] view, byte[] doc, byte[] rev, byte[] branch, long ctx) {
    return Handles.put(make(kind, view, doc, rev, branch, ctx));
  }

  static Task make(Task.Kind kind, byte[] view, byte[] doc, byte[] rev, byte[] branch, long ctx) {
    Task t = new Task(kind);
    t.viewId = copy(view);
    t.docId = copy(doc);
    t.revId = copy(rev);
    t.branchId = copy(branch);
    t.ctx = ctx(ctx);
    return t;
  }

  static void metadata(Task t, long map) {
    NativeCollections.MetaMap values = Handles.find(map, NativeCollections.MetaMap.class);
    if (values != null) {
      for (Map.Entry<Integer, Val> e : values.entrySet()) {
        t.metadata.put(e.getKey(), e.getValue());
      }
    }
  }

  public static long upload(byte[] doc, byte[] rev, byte[] branch, byte[] view, String path,
      long length, long metadata, boolean replaceExisting, long ctx, long extraFlags) {
    Task t = make(Task.Kind.UPLOAD, view, doc, rev, branch, ctx);
    t.file = path == null ? null : new File(path);
    t.length = length;
    t.flag = replaceExisting;
    t.number = extraFlags;
    metadata(t, metadata);
    return Handles.put(t);
  }

  public static long id(long handle) { return task(handle).id; }
  public static byte[] docId(long handle) { return copy(task(handle).docId); }
  public static byte[] revId(long handle) { return copy(task(handle).revId); }
  public static byte[] branchId(long handle) { return copy(task(handle).branchId); }
  public static byte[] viewId(long handle) { return copy(task(handle).viewId); }
  public static byte[] createdDocId(long handle) { return copy(task(handle).createdDocId); }
  public static byte[] createdRevId(long handle) { return copy(task(handle).createdRevId); }
  public static byte[] createdBranchId(long handle) { return copy(task(handle).createdBranchId); }
  public static byte[] createdViewId(long handle) { return copy(task(handle).createdViewId); }
  public static byte[] createdCommentId(long handle) { return copy(task(handle).createdCommentId); }
}
