/*
 * Builds a native task that sets the user's instance name.
 */
package valvavan.tasks;

import com.valvavan.util.Preconditions;

public class SetUserInstanceNameTask extends AbstractTask {

    /**
     * Package-private, unlike the other tasks' private constructors.
     */
    SetUserInstanceNameTask(long nativeHandle) {
        super(nativeHandle);
    }

    private static native long nCreate(long nativeHandle, String instanceName);

    /**
     * The name must be non-null and is passed to nCreate as is.
     */
    public static SetUserInstanceNameTask create(String instanceName) {
        Preconditions.checkNotNull(instanceName,"instanceName");
        long nativeHandle = nCreate(0, instanceName);
        return new SetUserInstanceNameTask(nativeHandle);
    }
}
