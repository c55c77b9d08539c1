/*
 * Implements every UpTaskResultObserver and UpTaskObserver callback as an empty method, so a
 * subclass overrides only the events it needs.
 */
package valvavan.hapi;

import java.util.concurrent.Future;

public class UpTaskResultObserverAdapter<T extends UpTask & Future<R>, R> implements UpTaskResultObserver<T, R> {
    @Override
    public void onTaskResultReceived(T task, R result) {

    }

    @Override
    public void onTaskStateChanged(T task, UpTask.State state) {

    }

    @Override
    public void onTaskFailed(T task, Exception exception) {

    }

    @Override
    public void onTaskCompleted(T task) {

    }
}
