package ly.img.android.ui.widgets;


/*
 * Stand-in for the photo-editor SDK class AdjustSlider (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class AdjustSlider extends android.view.View {
    public interface AdjustBarChangeListener {
        void onAdjustBarChanged(AdjustSlider slider, float value, boolean fromUser);
    }

    public AdjustSlider(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
