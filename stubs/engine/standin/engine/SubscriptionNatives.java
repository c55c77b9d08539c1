/*
 * Stands in for the native side shared by every com.valvavan.fw.query subscription, result vector
 * and query: handle lookups, window bounds as result handles, query creation helpers and result
 * comparison. The Shadow* classes of those packages delegate here.
 */
package standin.engine;

import standin.engine.Queries.Res;
import standin.engine.Queries.ResVector;
import standin.engine.Queries.Row;
import standin.engine.Queries.Spec;

public final class SubscriptionNatives {
  private SubscriptionNatives() {}

  static Subscription sub(long handle) {
    return Handles.get(handle, Subscription.class);
  }

  public static void open(long handle) {
    sub(handle).open();
  }

  public static void close(long handle) {
    sub(handle).close();
  }

  public static long windowFloor(long handle) {
    Subscription s = sub(handle);
    return Handles.put(new Res(s.spec, s.windowFloor()));
  }

  public static long windowCeiling(long handle) {
    Subscription s = sub(handle);
    return Handles.put(new Res(s.spec, s.windowCeiling()));
  }

  public static void setWindow(long handle, long floor, long ceiling) {
    Subscription s = sub(handle);
    s.setWindow(Handles.get(floor, Res.class).row, Handles.get(ceiling, Res.class).row);
  }

  public static void loadMore(long handle, int direction, int max) {
    sub(handle).loadMore(direction, max);
  }

  public static void stopLoading(long handle, int direction) {
    // Pages are delivered at once, so no load is ever in flight to stop.
    sub(handle);
  }

  public static void setEmptyWindow(long handle) {
    sub(handle).setEmptyWindow();
  }

  public static long queryFloor(long handle) {
    return Handles.put(new Res(sub(handle).spec, Row.FLOOR));
  }

  public static long queryCeiling(long handle) {
    return Handles.put(new Res(sub(handle).spec, Row.CEILING));
  }

  public static int size(long vector) {
    return Handles.get(vector, ResVector.class).rows.size();
  }

  public static long element(long vector, int index) {
    ResVector v = Handles.get(vector, ResVector.class);
    if (index < 0 || index >= v.rows.size()) {
      throw new IndexOutOfBoundsException("index " + index + " of " + v.rows.size());
    }
    return Handles.put(new Res(v.spec, v.rows.get(index)));
  }

  /** nCreateSubscription(query, system object, handler) of every query class. */
  public static long subscribe(long query, long system, long handler) {
    Spec spec = Handles.get(query, Spec.class);
    Session.SystemObject sys = Handles.get(system, Session.SystemObject.class);
    Subscription.Handler h = Handles.get(handler, Subscription.Handler.class);
    return Handles.put(new Subscription(spec, sys.session, h));
  }

  /** Result comparison in the order of the query that produced the left result. */
  public static int compare(long left, long right) {
    Res a = Handles.get(left, Res.class);
    Res b = Handles.get(right, Res.class);
    return Integer.signum(a.spec.compare(a.row, b.row));
  }

  /** The data of a result handle (null for the window sentinels). */
  static <T> T data(long result, Class<T> type) {
    Object data = Handles.get(result, Res.class).row.data;
    return type.isInstance(data) ? type.cast(data) : null;
  }

  static byte[] copy(byte[] bytes) {
    return bytes == null ? null : bytes.clone();
  }
}
