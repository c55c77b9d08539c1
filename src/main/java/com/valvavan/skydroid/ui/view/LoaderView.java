/*
 * Spinner view that draws an animated Lissajous curve every frame from the elapsed clock, in a
 * gray level chosen by style. The constructor reads the style name from the UpCustomView
 * attributes and applies a default padding when left and top padding are both zero. onDraw then
 * requests the next animation frame itself, so the animation runs for as long as the view keeps
 * being drawn.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.valvavan.skydroid.R;

/**
 * A view that draws an animated Lissajous figure
 */
public class LoaderView extends View {

    public static final String STYLE_LIGHT = "light";
    public static final String STYLE_DARK = "dark";

    private static final int X_FREQUENCY = 3;
    private static final int Y_FREQUENCY = 2;
    private static final double TWO_PI = 2.0 * Math.PI;
    private static final int POINT_COUNT = 100;
    /**
     * Gray levels for the dark and light styles; the same value feeds red, green and blue.
     */
    private static final int DARK_LEVEL = 0x8c;
    private static final int MAX_LEVEL = 0xff;

    private static final int RADIUS_INSET = 3;
    private int level;
    private double phase = 0;

    private Paint paint = new Paint();

    public LoaderView(Context context) {
        this(context, null);
    }

    public LoaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);
        String style = attributes.getString(R.styleable.UpCustomView_cvStyleName);
        attributes.recycle();
        setStyle(style);

        if (getPaddingLeft() == 0 && getPaddingTop() == 0) {
            int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
            setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long timeMillis = SystemClock.elapsedRealtime();

        int x0 = getWidth()/2;
        int y0 = getHeight()/2;
        // Radius leaves room for the inset and the larger of left and top padding; for example a
        // 100x80 view with 16px padding gives min(50, 40) - 3 - 16 = 21.
        int radius = Math.min(x0, y0) - RADIUS_INSET
                - Math.max(getPaddingLeft(), getPaddingTop());
        // The starting point uses the phase left from the previous frame's last segment, since
        // phase is a field.
        double a = radius * Math.cos(X_FREQUENCY*phase) + x0;
        double b = radius * Math.sin(Y_FREQUENCY*phase) + y0;
        paint.setAntiAlias(true);
        for (int i = 0; i < POINT_COUNT; i++) {
            double idouble = i/(1.0*POINT_COUNT);
            // Alpha and stroke width grow with i, so the curve fades in along its length: segment
            // 0 is transparent with zero width, segment 99 has alpha 252 and a width of 2.97px.
            paint.setColor(Color.argb((int) (idouble*255), level, level, level));
            paint.setStrokeWidth((float) (RADIUS_INSET * idouble));
            // Adding elapsed time moves the curve along itself, and the extra time term in the x
            // angle changes the figure's shape over time.
            phase = (i/(1.0*POINT_COUNT))*TWO_PI + timeMillis * 3e-3;
            double c = x0 + radius * Math.cos(X_FREQUENCY*phase + timeMillis * 2.0e-3);
            double d = y0 + radius * Math.sin(Y_FREQUENCY*phase);
            canvas.drawLine((float) a, (float) b, (float) c, (float) d, paint);
            a = c;
            b = d;
        }

        postInvalidateOnAnimation();
    }

    public final void setStyle(String style) {
        // Only the exact light string selects full white; null or any other value falls back to
        // the dark level.
        if (STYLE_LIGHT.equals(style)) {
            level = MAX_LEVEL;
        } else {
            level = DARK_LEVEL;
        }
    }
}
