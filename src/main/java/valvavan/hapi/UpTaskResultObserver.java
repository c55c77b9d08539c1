package valvavan.hapi;

import java.util.concurrent.Future;

/**
 * Base interface for observers for futures.
 */
public interface UpTaskResultObserver<T extends UpTask & Future<R>, R> extends UpTaskObserver<T> {
    /**
     * Called when a task that is also a Future delivers its result.
     */
    public void onTaskResultReceived(T task, R result);
}
