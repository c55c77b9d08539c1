/*
 * Stands in for the natives of com.valvavan.fw.collections.MetadataValuesMap: metadata key to
 * variant, as tasks carry it to the engine.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.fw.collections.MetadataValuesMap")
public class ShadowMetadataValuesMap {
  private static NativeCollections.MetaMap map(long peer) {
    return Handles.get(peer, NativeCollections.MetaMap.class);
  }

  @Implementation protected static long nCreate() { return Handles.put(new NativeCollections.MetaMap()); }
  @Implementation protected static long nGet(long peer, int key) { return Handles.put(map(peer).get(key)); }
  @Implementation protected static int nSize(long peer) { return map(peer).size(); }

  @Implementation
  protected static long nPut(long peer, int key, long variant) {
    return Handles.put(map(peer).put(key, Handles.get(variant, Val.class)));
  }
}
