package valvavan.hapi.views;

import com.valvavan.hapi.ContextHandles;
import com.valvavan.util.QueryRegistry;

import valvavan.hapi.UpTask;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpViewId;

/**
 * Base class for view tasks. It adds a lookup of the view ID a task refers to, plus the shared
 * handling of a null context.
 */
public abstract class UpAbstractViewTask extends UpTask {

    /**
     * Constructs a view task.
     *
     * @param handle an handle to a native task
     */
    protected UpAbstractViewTask(long handle) {
        super(handle);
    }

    /**
     * <p/>
     * Returns a view ID (<code>UpViewId</code>) of a view referenced by this task.
     *
     * @return a view ID, or {@code null} if there is no
     * view ID to retrieve.
     */
    public UpViewId getViewId() {
        long handle = getViewId(getNativeReference());
        // a zero handle means there is no view ID
        if(handle != 0) {
            return QueryRegistry.getInstance().getObjectForReference(handle, UpViewId.class);
        } else {
            return null;
        }
    }

    /**
     * <p/>
     * Returns the native view ID of a task.
     *
     * @param handle Native instance of a C++ task
     * @return if the handle is valid, this method returns a valid native instance of a
     * C++ <code>UpViewId</code>; otherwise, an invalid handle is returned.
     */
    private static native long getViewId(long handle);

    /**
     * A null context becomes a zero handle. Subclasses pass it as is, and the documented result is
     * the default view context.
     */
    static long getContextNativeReference(final UpTaskContext context) {
        return (context != null) ? ContextHandles.getInstance().getNativeReference(context) : 0;
    }
}
