/*
 * Stands in for the native of com.valvavan.fw.VersionInfo: the engine's version string.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.fw.VersionInfo")
public class ShadowVersionInfo {
  @Implementation
  protected static String nGetFullVersionString() {
    return "engine stand-in (Java " + System.getProperty("java.version") + ", API " + Cloud.API_VERSION + ")";
  }
}
