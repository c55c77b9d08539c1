/*
 * Interface for tasks that take progress observers and notify them. T must be a task that is
 * itself observable with the same progress type R, so observers and fired updates agree on both
 * types.
 */
package valvavan.hapi;

public interface UpProgressObservable<T extends UpTask & UpProgressObservable<T, R>, R> {
  public void addProgressObserver(UpTaskProgressObserver<T, R> observer);
  public void removeProgressObserver(UpTaskProgressObserver<T, R> observer);
  public void fireProgressUpdated(UpTaskQueueManager taskQueueManager, T task, R progressInfo);
}
