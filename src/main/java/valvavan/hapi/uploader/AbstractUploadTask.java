package valvavan.hapi.uploader;

import valvavan.hapi.UpTask;

/**
 * Abstract base class for all upload tasks.
 */
public abstract class AbstractUploadTask extends UpTask {

    /**
     * Constructs a new AbstractUploadTask.
     *
     * @param handle a handle to a native task
     */
    protected AbstractUploadTask(long handle) {
        // Passes the native task handle unchanged to UpTask.
        super(handle);
    }

}
