/*
 * Stands in for the native of com.valvavan.fw.query.DocumentClusterQuerySubscriptionHandler: the native handler object the engine
 * calls back (onResultsLoaded/Inserted/Removed/Updated, onEnd, onError).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.valvavan.fw.query.DocumentClusterQuerySubscriptionHandler")
public class ShadowDocumentClusterQuerySubscriptionHandler {
  @RealObject private Object real;

  @Implementation
  protected long createNativeSubscriptionHandler() {
    return Handles.put(new Subscription.Handler(real));
  }
}
