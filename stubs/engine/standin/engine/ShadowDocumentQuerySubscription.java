/*
 * Stands in for the natives of com.valvavan.fw.query.DocumentQuerySubscription (the engine's live subscription;
 * see Subscription).
 */
package standin.engine;

import com.valvavan.fw.query.AbstractSubscription;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.valvavan.fw.query.DocumentQuerySubscription")
public class ShadowDocumentQuerySubscription {
  @RealObject private Object real;

  private long handle() {
    return ((AbstractSubscription<?>) real).getNativeHandle();
  }

  @Implementation protected void nOpenCore(long handle) { SubscriptionNatives.open(handle); }
  @Implementation protected void nCloseCore(long handle) { SubscriptionNatives.close(handle); }
  @Implementation protected long nGetWindowFloor(long handle) { return SubscriptionNatives.windowFloor(handle); }
  @Implementation protected long nGetWindowCeiling(long handle) { return SubscriptionNatives.windowCeiling(handle); }
  @Implementation protected void nSetWindowCore(long handle, long floor, long ceiling) { SubscriptionNatives.setWindow(handle, floor, ceiling); }
  @Implementation protected void nLoadMoreCore(long handle, int direction, int max) { SubscriptionNatives.loadMore(handle, direction, max); }
  @Implementation protected void nStopLoadingCore(long handle, int direction) { SubscriptionNatives.stopLoading(handle, direction); }
  @Implementation protected void nSetEmptyWindow(long handle) { SubscriptionNatives.setEmptyWindow(handle); }
  @Implementation protected long nGetQueryFloor() { return SubscriptionNatives.queryFloor(handle()); }
  @Implementation protected long nGetQueryCeiling() { return SubscriptionNatives.queryCeiling(handle()); }
}
