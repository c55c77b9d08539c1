package ly.img.android.ui.utilities;

/*
 * Stand-in for the photo-editor SDK's MemoryUtility (the SDK core is not served).
 */
public class MemoryUtility {
    /** Bytes the VM can still allocate. */
    public static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
}
