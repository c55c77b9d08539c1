/*
 * Stands in for the natives of com.valvavan.fw.collections.VectorListOfVariants.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * nGetCore returns Handles.put of the element on each read; nAddCore rejects indexes outside 0
 * through size.
 */
@Implements(className = "com.valvavan.fw.collections.VectorListOfVariants")
public class ShadowVectorListOfVariants {
  private static NativeCollections.ValList list(long peer) {
    return Handles.get(peer, NativeCollections.ValList.class);
  }

  @Implementation protected static long nCreateNew() { return Handles.put(new NativeCollections.ValList()); }
  @Implementation protected static long nGetCore(long peer, int index) { return Handles.put(list(peer).get(index)); }
  @Implementation protected static int nSizeCore(long peer) { return list(peer).size(); }

  @Implementation
  protected static boolean nAddCore(long peer, int index, long variant) {
    NativeCollections.ValList list = list(peer);
    if (index < 0 || index > list.size()) {
      return false;
    }
    list.add(index, Handles.get(variant, Val.class));
    return true;
  }
}
