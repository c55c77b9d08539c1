/*
 * Stands in for the natives of com.valvavan.fw.collections.VectorListOfStrings.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The capacity is ignored; addCore inserts only at indexes 0 through size and returns false
 * otherwise.
 */
@Implements(className = "com.valvavan.fw.collections.VectorListOfStrings")
public class ShadowVectorListOfStrings {
  private static NativeCollections.StrList list(long peer) {
    return Handles.get(peer, NativeCollections.StrList.class);
  }

  @Implementation protected static long nCreateNew(int capacity) { return Handles.put(new NativeCollections.StrList()); }
  @Implementation protected String getCore(long peer, int index) { return list(peer).get(index); }
  @Implementation protected int sizeCore(long peer) { return list(peer).size(); }

  @Implementation
  protected boolean addCore(long peer, int index, String value) {
    NativeCollections.StrList list = list(peer);
    if (index < 0 || index > list.size()) {
      return false;
    }
    list.add(index, value);
    return true;
  }
}
