package ly.img.android.sdk.models;

/*
 * Stand-in for the photo-editor SDK's EventCall (the SDK core is not served).
 * The generated $EventCall_* interfaces hold one as their "dispatcher": it calls the event method
 * of every target an event accessor holds.
 */
public interface EventCall<T> {
    void call(T listener);
}
