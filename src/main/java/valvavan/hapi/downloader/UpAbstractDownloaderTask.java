package valvavan.hapi.downloader;

import valvavan.hapi.UpTask;

/**
 * Abstract class for any task that uses the downloader.
 *
 */
public abstract class UpAbstractDownloaderTask extends UpTask {

    /**
     * The native task reference is passed unchanged to UpTask.
     */
    protected UpAbstractDownloaderTask(long reference) {
        super(reference);
    }
}
