package ly.img.android.sdk.operator.export;


/*
 * Stand-in for the photo-editor SDK class Operation (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public abstract class Operation<S extends ly.img.android.sdk.models.state.manager.StateObservable> {
}
