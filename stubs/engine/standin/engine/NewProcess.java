/*
 * Stands in for the process boundary between two tests. On a device every start of the app is a
 * new process: the in-process engine (libvalvavan_engine_jni) and the app's process-wide
 * singletons begin empty. Robolectric makes a new Application for each test but keeps the static
 * state of classes it does not instrument, so before each test this Robolectric plugin (found
 * through META-INF/services) ends the earlier test's process: the engine's sessions and
 * subscriptions stop, and the app singletons that hold that process's Application (its receiver
 * registrations, its session, its preferences) are dropped. The local cloud is a server, not part
 * of the process, and keeps its accounts. The plugin also lays out external storage as a device
 * does: Robolectric keeps the public folders (Downloads...) apart from its external storage
 * folder, where a device keeps them inside it.
 */
package standin.engine;

import android.os.Environment;
import java.lang.reflect.Field;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

public final class NewProcess implements TestEnvironmentLifecyclePlugin {

  @Override
  public void onSetupApplicationState() {
    Handles.endProcess();
    ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    ClassLoader loader = NewProcess.class.getClassLoader();
    // The idle controller's network receiver was registered on the ended process's Application,
    // and its network listener on the event bus, which would wake the next test's session.
    Object controller = getStatic(loader, "com.valvavan.skydroid.SkydroidIdleController", "instance");
    if (controller != null) {
      unregisterFromEventBus(loader, controller);
    }
    setStatic(loader, "com.valvavan.skydroid.SkydroidIdleController", "instance", null);
    // The ended process's session (its engine session was stopped above).
    setStatic(loader, "com.valvavan.skydroid.auth.SkydroidValvavan", "instance", null);
    setStatic(loader, "com.valvavan.skydroid.auth.SkydroidValvavan", "isInternalAccount", null);
    setStatic(loader, "com.valvavan.skydroid.auth.SkydroidValvavan", "pendingTokenManager", null);
    // A sign-out that was under way when the process ended.
    Object signingOut = getStatic(loader, "com.valvavan.skydroid.util.SignOutHelper", "signingOut");
    if (signingOut instanceof java.util.concurrent.atomic.AtomicBoolean) {
      ((java.util.concurrent.atomic.AtomicBoolean) signingOut).set(false);
    }
    // The settings singleton keeps the first Application's preferences for good: a new process
    // of a fresh install finds them empty.
    Object settings = getStatic(loader, "com.valvavan.skydroid.settings.SkydroidSettings$Holder", "INSTANCE");
    if (settings != null) {
      for (String name : new String[] {"defaultPrefs", "debugPrefs", "gcmPrefs"}) {
        Object prefs = getField(settings, name);
        if (prefs instanceof android.content.SharedPreferences) {
          ((android.content.SharedPreferences) prefs).edit().clear().commit();
        }
      }
    }
  }

  private static void unregisterFromEventBus(ClassLoader loader, Object controller) {
    try {
      Class<?> bus = Class.forName("com.valvavan.skydroid.events.SkydroidEventBus", true, loader);
      Class<?> listener = Class.forName("com.valvavan.skydroid.events.SkydroidEventListener", true, loader);
      Object instance = bus.getMethod("getInstance").invoke(null);
      bus.getMethod("unregisterWeak", listener, Class.class).invoke(instance,
          getField(controller, "networkOfflineListener"),
          Class.forName("com.valvavan.skydroid.events.NetworkOfflineEvent", true, loader));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot unregister the idle controller", e);
    }
  }

  /** The class only if the app already initialized it (an earlier test ran it). */
  private static Class<?> initialized(ClassLoader loader, String className) {
    try {
      Class<?> type = Class.forName(className, false, loader);
      Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      Object unsafe = unsafeField.get(null);
      boolean pending = (Boolean) unsafe.getClass().getMethod("shouldBeInitialized", Class.class)
          .invoke(unsafe, type);
      return pending ? null : type;
    } catch (ReflectiveOperationException | LinkageError e) {
      return null;
    }
  }

  private static Object getStatic(ClassLoader loader, String className, String field) {
    Class<?> type = initialized(loader, className);
    if (type == null) {
      return null;
    }
    try {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot read " + className + "." + field, e);
    }
  }

  private static void setStatic(ClassLoader loader, String className, String field, Object value) {
    Class<?> type = initialized(loader, className);
    if (type == null) {
      return;
    }
    try {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot reset " + className + "." + field, e);
    }
  }

  private static Object getField(Object target, String field) {
    try {
      Field f = target.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot read " + field, e);
    }
  }
}
