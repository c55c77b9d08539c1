package ly.img.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
 * Stand-in for the photo-editor SDK's AdjustSlider (the SDK core is not served).
 * A horizontal slider between min and max; dragging it reports the value to its listener.
 */
public class AdjustSlider extends View {

    public interface AdjustBarChangeListener {
        void onAdjustBarChanged(AdjustSlider slider, float value, boolean fromUser);
    }

    private float min = 0f;
    private float max = 1f;
    private float value = 0f;
    @Nullable
    private AdjustBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdjustSlider(Context context) {
        this(context, null);
    }

    public AdjustSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMin(float min) {
        this.min = min;
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        setValue(value, false);
    }

    private void setValue(float value, boolean fromUser) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
        if (listener != null) {
            listener.onAdjustBarChanged(this, this.value, fromUser);
        }
    }

    public void setChangeListener(@Nullable AdjustBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0) {
            float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            setValue(min + fraction * (max - min), true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setColor(0x80ffffff);
        canvas.drawLine(0, y, getWidth(), y, paint);
        float x = max > min ? (value - min) / (max - min) * getWidth() : 0;
        paint.setColor(0xffffffff);
        canvas.drawCircle(x, y, Math.min(getHeight() / 3f, 24f), paint);
    }
}
