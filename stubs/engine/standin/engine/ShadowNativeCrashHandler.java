/*
 * Stands in for the native of com.valvavan.util.NativeCrashHandler: the engine's crash hook. The
 * stand-in engine runs in Java, so its failures surface as Java exceptions and there is no native
 * signal handler to install.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.util.NativeCrashHandler")
public class ShadowNativeCrashHandler {
  @Implementation
  protected static void installHandler() {
    // nothing to install: see the class comment
  }
}
