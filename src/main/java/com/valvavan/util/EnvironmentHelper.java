/*
 * Keeps a files directory in a static field and also passes it to native code as an environment
 * entry under FILES_DIR_ENV_KEY through setEnv.
 */
package com.valvavan.util;

public class EnvironmentHelper {
  public static final String FILES_DIR_ENV_KEY = "SKYDROID_FILES_DIR";

  private static String filesDir;

  /**
   * The field is assigned before setEnv runs, so getFilesDir returns dir even when setEnv gives a
   * nonzero result and this method returns false.
   */
  public static boolean setFilesDir(String dir) {
    if (dir == null) {
      throw new IllegalArgumentException("dir cannot be null");
    }

    filesDir = dir;

    int ret = setEnv(FILES_DIR_ENV_KEY, dir, 1);

    return ret == 0;
  }

  public static String getFilesDir() {
    return filesDir;
  }

  public static native int setEnv(String key, String value, int overrite);
}
