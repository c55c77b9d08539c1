package ly.img.android.sdk.models;

import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's EventSetInterface (the SDK core is not served).
 * The base of the generated event accessors ($X_EventAccessor extends $EventSet): the session
 * gives each accessor its StateHandler and state flags, then registers targets through
 * init(Object) -> register -> registerTarget -> insert; the accessors override the step they need
 * (replaying already sent events to a late target) and call super for the next one.
 */
public interface EventSetInterface {

    void init(StateHandler stateHandler, boolean[] stateFlags);

    /** Adds a target to the accessor's weak target set (WeakCallSet.insert). */
    void insert(Object target);

    boolean remove(Object target);

    default void init(Object target) {
        register(target);
    }

    default void register(Object target) {
        registerTarget(target);
    }

    default void registerTarget(Object target) {
        insert(target);
    }
}
