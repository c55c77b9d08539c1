package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * EditorShowState_IMAGE_RECT_MainThread (not in the tree). Same shape as the generated $EventCall_TransformSettings_* files present:
 * the method name is the one the present event accessors implement.
 */
public interface $EventCall_EditorShowState_IMAGE_RECT_MainThread<T> extends Iterable<Object> {
    void onImageRectMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_EditorShowState_IMAGE_RECT_MainThread<Object>>() {
        @Override
        public void call($EventCall_EditorShowState_IMAGE_RECT_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onImageRectMainThread(obj);
            }
        }
    };
}
