/*
 * Stands in for the natives of valvavan.query.DocumentQueryResult: the metadata of one document
 * revision as the query saw it.
 */
package standin.engine;

import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.query.DocumentQueryResult")
public class ShadowDocumentQueryResult {
  @SuppressWarnings("unchecked")
  private static Val value(long result, int key) {
    Map<Integer, Val> values = SubscriptionNatives.data(result, Map.class);
    return values == null ? null : values.get(key);
  }

  private static Val present(long result, int key) {
    Val v = value(result, key);
    if (v == null) {
      throw new IllegalStateException("result has no value for key " + key);
    }
    return v;
  }

  @Implementation protected static boolean nHasKey(long result, int key) { return value(result, key) != null; }
  @Implementation protected static int nGetIntValue(long result, int key) { return (int) present(result, key).asLong(); }
  @Implementation protected static long nGetLongValue(long result, int key) { return present(result, key).asLong(); }
  @Implementation protected static double nGetDoubleValue(long result, int key) { return present(result, key).asDouble(); }

  @Implementation
  protected static boolean nGetBooleanValue(long result, int key) {
    Val v = present(result, key);
    return v.type == Val.BOOLEAN ? (Boolean) v.value : v.asLong() != 0;
  }

  @Implementation
  protected static String nGetStringValue(long result, int key) {
    Val v = value(result, key);
    return v == null ? null : v.text();
  }

  @Implementation
  protected static byte[] nGetIdValue(long result, int key) {
    Val v = value(result, key);
    return v != null && v.isId() ? v.bytes() : null;
  }

  @Implementation
  protected static long nGetVariant(long result, int key) {
    return Handles.put(value(result, key));
  }
}
