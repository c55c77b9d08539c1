package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * LayerListSettings_BACKGROUND_COLOR (not in the tree). Same shape as the generated $EventCall_TransformSettings_* files present:
 * the method name is the one the present event accessors implement.
 */
public interface $EventCall_LayerListSettings_BACKGROUND_COLOR<T> extends Iterable<Object> {
    void onBackgroundColorEvent(T self);

    EventCall dispatcher = new EventCall<$EventCall_LayerListSettings_BACKGROUND_COLOR<Object>>() {
        @Override
        public void call($EventCall_LayerListSettings_BACKGROUND_COLOR<Object> listener) {
            for (Object obj : listener) {
                listener.onBackgroundColorEvent(obj);
            }
        }
    };
}
