/*
 * Stands in for the natives of com.valvavan.fw.query.VectorListOfCommentResults: the result vector a subscription
 * callback carries.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.fw.query.VectorListOfCommentResults")
public class ShadowVectorListOfCommentResults {
  @Implementation protected int nSizeCore(long vector) { return SubscriptionNatives.size(vector); }
  @Implementation protected long nGetCore(long vector, int index) { return SubscriptionNatives.element(vector, index); }
}
