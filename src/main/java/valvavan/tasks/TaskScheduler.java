/*
 * Contract for placing tasks into a queue and for observing task state changes as a stream of
 * TaskResult values.
 */
package valvavan.tasks;

import io.reactivex.Flowable;

import java.util.Collection;

public interface TaskScheduler {

  <T extends AbstractTask> boolean addTasks(TaskQueue<? extends T> queue, Collection<? extends T> tasks);

  <T extends AbstractTask> boolean addTask(TaskQueue<? extends T> queue, T task);

  Flowable<TaskResult> getResults();
}
