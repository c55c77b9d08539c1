package valvavan.upload;

import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.UploadProgressQuerySubscription;
import com.valvavan.fw.query.UploadProgressQuerySubscriptionHandler;

import valvavan.ValvavanSession;
import valvavan.query.AbstractQuery;

/**
 * A {@code UploadProgressQuery} object represents a query which can be used to get progress of upload instances.
 */
public class UploadProgressQuery extends AbstractQuery<UploadProgressQueryResult> {

  private native static long nCreate();

  private native static long nCreateFromQuery(long nativeQueryHandle);

  private native static long nCreateSubscription(long nativePeerHandle, long nativeSessionHandle,
                                                 long nativeSubscriptionHandle);

  private native static int nCompareResults(long firstResult, long secondResult);

  /**
   * Private: instances come only from create, which wraps a native query handle that already
   * exists.
   */
  private UploadProgressQuery(long nativeHandle, ValvavanSession session) {
    super(nativeHandle, session);
  }

  /**
   * Compares two query results.
   *
   * @param s1 the first result
   * @param s2 the second result
   *
   * @return the result of the native comparison
   */
  @Override
  public int compareResults(UploadProgressQueryResult s1, UploadProgressQueryResult s2) {
    // Ordering comes entirely from native code; both results must still hold live native handles.
    return nCompareResults(s1.getNativeHandle(), s2.getNativeHandle());
  }

  @Override
  protected AbstractSubscriptionHandler<UploadProgressQueryResult> createHandler() {
    // A fresh handler on every call, so each subscription gets its own.
    return new UploadProgressQuerySubscriptionHandler();
  }

  @Override
  protected AbstractSubscription<UploadProgressQueryResult> createSubscription
      (AbstractSubscriptionHandler<UploadProgressQueryResult> handler) {
    // The native subscription binds this query's peer, its session and the handler's native handle
    // together, so the handler must exist first.
    long subscriptionNativeHandle =
        nCreateSubscription(getPeerHandle(), getSessionHandle(), handler.getNativeHandle());
    return new UploadProgressQuerySubscription(subscriptionNativeHandle);
  }

  public static UploadProgressQuery create(long nativeQueryHandle, ValvavanSession session) {
    return new UploadProgressQuery(nativeQueryHandle, session);
  }
}
