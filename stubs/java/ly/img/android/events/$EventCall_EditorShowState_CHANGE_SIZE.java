package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * EditorShowState_CHANGE_SIZE (not in the tree). Like the generated $EventCall_TransformSettings_* files present, with
 * the method name the present event accessors implement, but not itself an Iterable: the present
 * accessors implement these raw beside WeakCallSet<Object>, so the dispatcher iterates the
 * accessor's targets through a cast.
 */
public interface $EventCall_EditorShowState_CHANGE_SIZE<T> {
    void onChangeSize(T self);

    EventCall dispatcher = new EventCall<$EventCall_EditorShowState_CHANGE_SIZE<Object>>() {
        @Override
        public void call($EventCall_EditorShowState_CHANGE_SIZE<Object> listener) {
            for (Object obj : (Iterable<Object>) listener) {
                listener.onChangeSize(obj);
            }
        }
    };
}
