package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * EditorMenuState_SAVE_CLICKED_MainThread (not in the tree). Same shape as the generated $EventCall_TransformSettings_* files present:
 * the method name is the one the present event accessors implement.
 */
public interface $EventCall_EditorMenuState_SAVE_CLICKED_MainThread<T> extends Iterable<Object> {
    void onSaveClicked(T self);

    EventCall dispatcher = new EventCall<$EventCall_EditorMenuState_SAVE_CLICKED_MainThread<Object>>() {
        @Override
        public void call($EventCall_EditorMenuState_SAVE_CLICKED_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onSaveClicked(obj);
            }
        }
    };
}
