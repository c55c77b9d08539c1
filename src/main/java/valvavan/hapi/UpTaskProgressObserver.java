package valvavan.hapi;

/**
 * Observer of a task that also reports streaming updates on a representation.
 */
public interface UpTaskProgressObserver<T extends UpTask & UpProgressObservable<T, R>, R> extends UpTaskObserver<T> {

    /**
     * A method to be called when streaming has started
     * @param task the requesting task.
     */
    void onTaskStreamStarted(T task);

    /**
     * A method to be called when a streaming event has been recorded.
     *
     * @param task the requesting task.
     * @param representation the representation whose transfer has been updated
     */
    void onTaskStreamUpdated(T task, R representation);

    /**
     * A method to be called when streaming has been closed.
     * @param task the requesting task.
     */
    void onTaskStreamClosed(T task);

}
