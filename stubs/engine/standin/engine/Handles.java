/*
 * Stands in for the native engine's object pointers (libvalvavan_engine_jni): every "native
 * pointer" the Java side holds (CppNativePeer) is a key of this table, and CppNativePeer.release
 * drops it. Each call that hands a pointer to Java makes a fresh entry, as a native copy would,
 * so releasing one Java peer never invalidates another.
 */
package standin.engine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Handles {
  private static final ConcurrentHashMap<Long, Object> TABLE = new ConcurrentHashMap<>();
  // Pointer-like values: aligned, never 0.
  private static final AtomicLong NEXT = new AtomicLong(0x7f0000100000L);

  private Handles() {}

  public static long put(Object object) {
    if (object == null) {
      return 0L;
    }
    long handle = NEXT.addAndGet(16);
    TABLE.put(handle, object);
    return handle;
  }

  public static Object get(long handle) {
    if (handle == 0L) {
      return null;
    }
    Object object = TABLE.get(handle);
    if (object == null) {
      throw new IllegalStateException("invalid or released native handle 0x" + Long.toHexString(handle));
    }
    return object;
  }

  public static <T> T get(long handle, Class<T> type) {
    Object object = get(handle);
    if (object != null && !type.isInstance(object)) {
      throw new IllegalStateException("native handle 0x" + Long.toHexString(handle) + " holds a "
          + object.getClass().getSimpleName() + ", not a " + type.getSimpleName());
    }
    return type.cast(object);
  }

  /** Like {@link #get(long, Class)} but null for 0, a released handle or another type. */
  public static <T> T find(long handle, Class<T> type) {
    Object object = handle == 0L ? null : TABLE.get(handle);
    return type.isInstance(object) ? type.cast(object) : null;
  }

  public static void release(long handle) {
    Object object = TABLE.remove(handle);
    if (object instanceof Releasable) {
      ((Releasable) object).onReleased();
    }
  }

  public static String describe(long handle) {
    Object object = TABLE.get(handle);
    return object == null ? "released@0x" + Long.toHexString(handle) : String.valueOf(object);
  }

  /**
   * What the end of the app's process does to the in-process engine: its sessions stop running
   * tasks (and end a sign-in left waiting) and its subscriptions stop reporting. The handles stay
   * valid, so a late call from a thread of the ended process finds its object and does no harm.
   */
  static void endProcess() {
    for (Object object : TABLE.values()) {
      if (object instanceof Session) {
        ((Session) object).endProcess();
      } else if (object instanceof Releasable) {
        ((Releasable) object).onReleased();
      }
    }
  }

  /** Engine objects that stop work when their Java owner is gone (subscriptions). */
  public interface Releasable {
    void onReleased();
  }
}
