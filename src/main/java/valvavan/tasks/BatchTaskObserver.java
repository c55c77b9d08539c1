package valvavan.tasks;

/**
 * Observer that is notified about a batch of tasks.
 */
public interface BatchTaskObserver {

    /**
     * The batch has started.
     */
    void onStart();

    /**
     * An error occurred in the batch.
     * @param reason Description of the Error.
     */
    void onError(String reason, Throwable t);

    /**
     * The batch has completed.
     */
    void onDone();
}
