/*
 * Stands in for the natives of com.valvavan.util.EnvironmentHelper (the engine's environment).
 */
package standin.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.valvavan.util.EnvironmentHelper")
public class ShadowEnvironmentHelper {
  /** The engine's environment variables (SKYDROID_FILES_DIR...). */
  public static final Map<String, String> ENVIRONMENT = new ConcurrentHashMap<>();

  @Implementation
  protected static int setEnv(String key, String value, int overwrite) {
    if (key == null || key.isEmpty() || key.contains("=") || value == null) {
      return -1;
    }
    if (overwrite != 0) {
      ENVIRONMENT.put(key, value);
    } else {
      ENVIRONMENT.putIfAbsent(key, value);
    }
    return 0;
  }
}
