// Stand-in for es.claucookie.miniequalizerlibrary.EqualizerView (the "mini equalizer" library),
// which is not served on Maven Central. Only the members the app calls, written from its callers:
// a small view of three bars that bounce while animating and rest at a low level when stopped.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    private static final int BAR_COUNT = 3;
    private static final float STOPPED_LEVEL = 0.3f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating;

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    /** Starts the bars moving. */
    public void animateBars() {
        animating = true;
        postInvalidateOnAnimation();
    }

    /** Stops the bars at their resting height. */
    public void stopBars() {
        animating = false;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BAR_COUNT * 2f - 1f);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BAR_COUNT; i++) {
            float level = animating
                    ? 0.2f + 0.8f * (float) Math.abs(Math.sin(now / (250.0 + 70 * i) + i))
                    : STOPPED_LEVEL;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1f - level), left + barWidth, getHeight(), paint);
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
