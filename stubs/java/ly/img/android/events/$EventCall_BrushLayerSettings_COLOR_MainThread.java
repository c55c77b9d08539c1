package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

/*
 * Stand-in for the event call interface the photo-editor SDK's annotation processor generated for
 * BrushLayerSettings_COLOR_MainThread (not in the tree). Same shape as the generated $EventCall_TransformSettings_* files present:
 * the method name is the one the present event accessors implement.
 */
public interface $EventCall_BrushLayerSettings_COLOR_MainThread<T> extends Iterable<Object> {
    void onBrushColorChanged(T self);

    EventCall dispatcher = new EventCall<$EventCall_BrushLayerSettings_COLOR_MainThread<Object>>() {
        @Override
        public void call($EventCall_BrushLayerSettings_COLOR_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onBrushColorChanged(obj);
            }
        }
    };
}
