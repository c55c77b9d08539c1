/*
 * Stands in for the natives of com.valvavan.fw.collections.StringValuesMap: name to variant (error
 * details).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.fw.collections.StringValuesMap")
public class ShadowStringValuesMap {
  private static NativeCollections.StrMap map(long peer) {
    return Handles.get(peer, NativeCollections.StrMap.class);
  }

  @Implementation protected static long nCreate() { return Handles.put(new NativeCollections.StrMap()); }
  @Implementation protected static long nGet(long peer, String key) { return Handles.put(map(peer).get(key)); }
  @Implementation protected static void nPut(long peer, String key, long variant) { map(peer).put(key, Handles.get(variant, Val.class)); }
  @Implementation protected static int nSize(long peer) { return map(peer).size(); }
}
