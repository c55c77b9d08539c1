package ly.img.android.sdk.models.state.manager;

/*
 * Stand-in for the photo-editor SDK's EventListenerInterface (the SDK core is not served).
 * A listener added to a state model with addCallback hears each event the model sends.
 */
public interface EventListenerInterface<E extends Enum<E>> {
    void onEvent(E event);
}
