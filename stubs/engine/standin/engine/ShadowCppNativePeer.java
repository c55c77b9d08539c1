/*
 * Stands in for the natives of com.valvavan.fw.CppNativePeer: pointer, description and release of
 * an engine object (see Handles).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.fw.CppNativePeer")
public class ShadowCppNativePeer {
  @Implementation protected static long getRawPointer(long handle) { return handle; }
  @Implementation protected static void release(long handle) { Handles.release(handle); }
  @Implementation protected static String toString(long handle) { return Handles.describe(handle); }
}
