/*
 * Creates a native task that makes a new view, either named by the caller or as the default view,
 * and reports the id of the view it created. The two factories differ only in the name and the
 * setDefault and prune flags sent to nCreate.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

import valvavan.activityfeed.ActivityContext;

/**
 * A Task to create a view.
 */
public final class CreateViewTask extends AbstractViewTask {

    private CreateViewTask(long pointer) {
        super(pointer);
    }

    public static CreateViewTask create(String viewName, ActivityContext activityContext) {
        Preconditions.checkNotNull(viewName, "name");
        Preconditions.checkNotNull(activityContext, "activityContext");
        // setDefault and prune are both false for a caller-named view.
        long p = nCreate(0, viewName, false, false, activityContext.getNativeHandle());
        return new CreateViewTask(p);
    }

    public static CreateViewTask createDefault(ActivityContext activityContext) {
        Preconditions.checkNotNull(activityContext, "activityContext");
        // Passes an empty name with setDefault and prune both true; no name check is needed
        // because the name is fixed here.
        long p = nCreate(0, "", true, true, activityContext.getNativeHandle());
        return new CreateViewTask(p);
    }

    /**
     * Returns the ID of the view created by this task.
     */
    @Override
    byte[] getViewIdBytes() {
        // While this is null, the inherited getViewId returns null as well.
        return nGetCreatedViewId(getNativeHandle());
    }


    private static native long nCreate(long queue, String name, boolean setDefault, boolean prune, long activityContext);

    private static native byte[] nGetCreatedViewId(long task);


}
