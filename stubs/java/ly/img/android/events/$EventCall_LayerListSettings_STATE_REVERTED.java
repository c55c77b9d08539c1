package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * LayerListSettings_STATE_REVERTED (not in the tree). Same shape as the generated $EventCall_TransformSettings_* files present:
 * the method name is the one the present event accessors implement.
 */
public interface $EventCall_LayerListSettings_STATE_REVERTED<T> extends Iterable<Object> {
    /** No listener present reacts to this event; the call is a no-op unless overridden. */
    default void onLayerListStateReverted(T self) {
    }

    EventCall dispatcher = new EventCall<$EventCall_LayerListSettings_STATE_REVERTED<Object>>() {
        @Override
        public void call($EventCall_LayerListSettings_STATE_REVERTED<Object> listener) {
            for (Object obj : listener) {
                listener.onLayerListStateReverted(obj);
            }
        }
    };
}
