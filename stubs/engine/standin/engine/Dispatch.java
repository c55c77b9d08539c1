/*
 * Stands in for the native engine's threads: one worker that runs sign-in flows and tasks, and
 * callback queues that call back into Java. Every Java object the engine calls back (a session,
 * a task queue manager, a subscription handler) gets its own ordered queue, so a callback that
 * blocks on another engine operation never blocks the engine itself.
 */
package standin.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Dispatch {
  private Dispatch() {}

  private static ThreadFactory daemon(String name) {
    AtomicInteger n = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, name + "-" + n.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }

  /** The engine worker: sign-in flows, password checks, tasks. */
  static final ExecutorService WORKER = Executors.newSingleThreadExecutor(daemon("engine-worker"));

  private static final ExecutorService CALLBACK_POOL = Executors.newCachedThreadPool(daemon("engine-callback"));

  /** A queue that runs its callbacks one after another, in order, on the callback pool. */
  public static final class Serial implements Executor {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    @Override
    public synchronized void execute(Runnable command) {
      queue.add(command);
      if (!running) {
        running = true;
        CALLBACK_POOL.execute(this::drain);
      }
    }

    private void drain() {
      while (true) {
        Runnable next;
        synchronized (this) {
          next = queue.poll();
          if (next == null) {
            running = false;
            return;
          }
        }
        try {
          next.run();
        } catch (Throwable t) {
          System.err.println("[engine] callback failed: " + t);
          t.printStackTrace();
        }
      }
    }

    /** True when nothing is queued or running (used by tests waiting for quiet). */
    public synchronized boolean idle() {
      return !running && queue.isEmpty();
    }
  }

  /** Calls a (possibly private) method declared on the object's class or a superclass. */
  public static Object call(Object target, String name, Class<?>[] types, Object... args) {
    Class<?> type = target.getClass();
    while (type != null) {
      try {
        Method m = type.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
      } catch (NoSuchMethodException e) {
        type = type.getSuperclass();
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
          throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
          throw (Error) cause;
        }
        throw new IllegalStateException(cause);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no method " + name + " on " + target.getClass().getName());
  }

  /** Builds an app object through a (possibly private) constructor, by class name. */
  public static Object construct(ClassLoader loader, String className, Class<?>[] types, Object... args) {
    try {
      java.lang.reflect.Constructor<?> c = Class.forName(className, true, loader).getDeclaredConstructor(types);
      c.setAccessible(true);
      return c.newInstance(args);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static Class<?> type(ClassLoader loader, String className) {
    try {
      return Class.forName(className, true, loader);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }
}
