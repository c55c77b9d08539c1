/*
 * Stands in for the native task scheduler behind valvavan.tasks.TaskQueueManager: named queues
 * with priorities, tasks added to queues, pause/resume/cancel/remove of tasks and queues, and a
 * worker that runs the next task (lowest priority number first, then in order of arrival) while
 * the session is started and online. Every state change is reported to the registered
 * TaskQueueManager through its @NativeCallback onTaskStateChanged, in order.
 */
package standin.engine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Scheduler {
  private static final AtomicLong NEXT_QUEUE_ID = new AtomicLong(1);

  /** Native task queue (valvavan.tasks.TaskQueue). */
  public static final class Queue {
    public final long id = NEXT_QUEUE_ID.getAndIncrement();
    public final String name;
    public final long priority;
    boolean paused;
    Scheduler scheduler;

    public Queue(String name, long priority) {
      this.name = name;
      this.priority = priority;
    }

    @Override
    public String toString() {
      return "TaskQueue{" + id + ", " + name + ", priority " + priority + (paused ? ", paused" : "") + "}";
    }
  }

  /** The listener handle nRegisterTaskListener returns. */
  public static final class Listener {
    final Scheduler scheduler;

    Listener(Scheduler scheduler) {
      this.scheduler = scheduler;
    }
  }

  final Session session;
  private final Map<Long, Queue> queues = new LinkedHashMap<>();
  private final List<Task> tasks = new ArrayList<>();
  private final Dispatch.Serial callbacks = new Dispatch.Serial();
  private WeakReference<Object> manager = new WeakReference<>(null);
  private boolean paused;
  private boolean running;

  Scheduler(Session session) {
    this.session = session;
  }

  @Override
  public String toString() {
    return "Scheduler{" + session + ", " + queues.size() + " queues}";
  }

  public synchronized Listener register(Object taskQueueManager) {
    manager = new WeakReference<>(taskQueueManager);
    return new Listener(this);
  }

  public synchronized boolean addQueue(Queue queue) {
    if (queue.scheduler != null && queue.scheduler != this) {
      return false;
    }
    queue.scheduler = this;
    queues.put(queue.id, queue);
    return true;
  }

  public synchronized boolean removeQueues(long[] ids) {
    boolean changed = false;
    for (long id : ids) {
      Queue q = queues.remove(id);
      if (q != null) {
        changed = true;
        for (Task t : new ArrayList<>(tasks)) {
          if (t.queueId == id && !done(t)) {
            tasks.remove(t);
            report(t, Task.CANCELLED, null);
          }
        }
      }
    }
    return changed;
  }

  public boolean addTasks(long queueId, List<Task> added) {
    synchronized (this) {
      Queue q = queues.get(queueId);
      if (q == null) {
        return false;
      }
      for (Task t : added) {
        if (t.state != Task.INITIAL) {
          return false;
        }
      }
      for (Task t : added) {
        t.queueId = queueId;
        t.scheduler = this;
        t.assignIds();
        tasks.add(t);
        report(t, q.paused ? Task.WAITING_PAUSED : Task.WAITING, null);
      }
    }
    for (Task t : added) {
      t.onQueued(session);
    }
    kick();
    return true;
  }

  private static boolean done(Task t) {
    return t.state == Task.SUCCEEDED || t.state == Task.FAILED || t.state == Task.CANCELLED;
  }

  private Task find(long id) {
    for (Task t : tasks) {
      if (t.id == id) {
        return t;
      }
    }
    return null;
  }

  public synchronized boolean removeTasks(long[] ids) {
    boolean changed = false;
    for (long id : ids) {
      Task t = find(id);
      if (t != null && t.state != Task.PROCESSING) {
        tasks.remove(t);
        changed = true;
      }
    }
    return changed;
  }

  public synchronized boolean cancelTasks(long[] ids) {
    boolean changed = false;
    for (long id : ids) {
      Task t = find(id);
      if (t != null && !done(t) && t.state != Task.PROCESSING) {
        report(t, Task.CANCELLED, null);
        changed = true;
      }
    }
    return changed;
  }

  public synchronized boolean pauseTasks(long[] ids) {
    boolean changed = false;
    for (long id : ids) {
      Task t = find(id);
      if (t != null && t.state == Task.WAITING) {
        t.paused = true;
        report(t, Task.WAITING_PAUSED, null);
        changed = true;
      }
    }
    return changed;
  }

  public boolean resumeTasks(long[] ids) {
    boolean changed = false;
    synchronized (this) {
      for (long id : ids) {
        Task t = find(id);
        if (t != null && t.paused) {
          t.paused = false;
          Queue q = queues.get(t.queueId);
          if (t.state == Task.WAITING_PAUSED && (q == null || !q.paused)) {
            report(t, Task.WAITING, null);
          }
          changed = true;
        }
      }
    }
    kick();
    return changed;
  }

  public boolean setQueuesPaused(long[] ids, boolean pause) {
    boolean changed = false;
    synchronized (this) {
      for (long id : ids) {
        Queue q = queues.get(id);
        if (q == null || q.paused == pause) {
          continue;
        }
        q.paused = pause;
        changed = true;
        for (Task t : tasks) {
          if (t.queueId == id && !t.paused) {
            if (pause && t.state == Task.WAITING) {
              report(t, Task.WAITING_PAUSED, null);
            } else if (!pause && t.state == Task.WAITING_PAUSED) {
              report(t, Task.WAITING, null);
            }
          }
        }
      }
    }
    kick();
    return changed;
  }

  public boolean setPaused(boolean pause) {
    synchronized (this) {
      if (paused == pause) {
        return false;
      }
      paused = pause;
    }
    kick();
    return true;
  }

  /** Cancels the waiting uploads of an upload group that was deleted. */
  synchronized void cancelGroup(int groupId) {
    for (Task t : tasks) {
      if (t.kind == Task.Kind.UPLOAD && t.ctx != null && t.ctx.uploadGroupId == groupId
          && (t.state == Task.WAITING || t.state == Task.WAITING_PAUSED)) {
        report(t, Task.CANCELLED, null);
      }
    }
  }

  synchronized void cancelAll() {
    for (Task t : tasks) {
      if (t.state == Task.WAITING || t.state == Task.WAITING_PAUSED || t.state == Task.INITIAL) {
        report(t, Task.CANCELLED, null);
      }
    }
  }

  /** Runs waiting tasks on the engine worker until none can run. */
  public void kick() {
    synchronized (this) {
      if (running) {
        return;
      }
      running = true;
    }
    Dispatch.WORKER.execute(this::drain);
  }

  private void drain() {
    while (true) {
      Task next;
      synchronized (this) {
        next = paused || !session.started || session.offline ? null : pickNext();
        if (next == null) {
          running = false;
          return;
        }
        report(next, Task.PROCESSING, null);
      }
      Task.Err error = null;
      try {
        next.run(session);
      } catch (Task.Failure f) {
        error = f.err;
      } catch (RuntimeException e) {
        error = new Task.Err(Task.SCHEDULER, Task.INTERNAL_ERROR, String.valueOf(e));
        e.printStackTrace();
      }
      synchronized (this) {
        report(next, error == null ? Task.SUCCEEDED : Task.FAILED, error);
      }
    }
  }

  private Task pickNext() {
    Task best = null;
    long bestPriority = Long.MAX_VALUE;
    for (Task t : tasks) {
      if (t.state != Task.WAITING || t.paused) {
        continue;
      }
      Queue q = queues.get(t.queueId);
      if (q == null || q.paused || t.heldByGroup(session)) {
        continue;
      }
      if (q.priority < bestPriority) {
        best = t;
        bestPriority = q.priority;
      }
    }
    return best;
  }

  /** Records the state and queues the callback; finished tasks leave the list. */
  private void report(Task t, int state, Task.Err error) {
    t.state = state;
    t.error = error;
    if (done(t)) {
      for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
        if (it.next() == t) {
          it.remove();
        }
      }
    }
    Object target = manager.get();
    if (target == null) {
      return;
    }
    long taskId = t.id;
    long queueId = t.queueId;
    callbacks.execute(() -> {
      ClassLoader loader = target.getClass().getClassLoader();
      Class<?> errorType = Dispatch.type(loader, "valvavan.core.UpError");
      Object upError = error == null ? null : Dispatch.construct(loader, "valvavan.core.UpError",
          new Class<?>[] {String.class, long.class, String.class}, error.domain, error.code, error.message);
      Dispatch.call(target, "onTaskStateChanged",
          new Class<?>[] {long.class, long.class, int.class, errorType}, taskId, queueId, state, upError);
    });
  }

  /** True when no task waits or runs and every callback was delivered. */
  public synchronized boolean quiet() {
    for (Task t : tasks) {
      if (t.state == Task.WAITING || t.state == Task.PROCESSING) {
        return false;
      }
    }
    return !running && callbacks.idle();
  }
}
