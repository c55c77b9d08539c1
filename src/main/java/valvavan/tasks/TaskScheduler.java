package valvavan.tasks;

import io.reactivex.Flowable;

import java.util.Collection;

/**
 * Adds tasks to queues and exposes one stream of their state changes.
 */
public interface TaskScheduler {

  <T extends AbstractTask> boolean addTasks(TaskQueue<? extends T> tasks, Collection<? extends T> tasks2);

  <T extends AbstractTask> boolean addTask(TaskQueue<? extends T> tasks, T task);

  Flowable<TaskResult> getResults();
}
