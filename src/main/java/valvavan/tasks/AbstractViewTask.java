/*
 * Base for tasks on a view: getViewId turns the bytes from getViewIdBytes into a ViewId, or
 * returns null when the native task has no id.
 */
package valvavan.tasks;

import java.util.concurrent.Future;

import valvavan.views.ViewId;

/**
 * A base type for a task that acts on a view.
 */
public abstract class AbstractViewTask extends AbstractTask {
    AbstractViewTask(long pointer) {
        super(pointer);
    }

    public final ViewId getViewId() {
        byte[] id = getViewIdBytes();
        if (id != null) {
            return ViewId.fromBytes(id, false);
        } else {
            return null;
        }
    }

    /**
     * Override point: CreateViewTask returns the created view's id here instead.
     */
    byte[] getViewIdBytes() {
        return nGetViewId(getNativeHandle());
    }

    public final Future<ViewId> getViewFuture() {
        throw new UnsupportedOperationException();
    }

    private static native byte[] nGetViewId(long handle);

}
