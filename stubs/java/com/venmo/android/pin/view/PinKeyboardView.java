// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.TypedValue;

/** Number pad: subclasses give the keyboard and may draw each key themselves. */
public class PinKeyboardView extends KeyboardView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;
    private int textColor = Color.BLACK;

    public PinKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        createKeyboard();
        setPreviewEnabled(false);
    }

    /** Sets up the paint used for the keys. */
    protected void init(AttributeSet attrs, int defStyleAttr) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                getResources().getDisplayMetrics());
        paint.setTextSize(textSize);
        paint.setColor(textColor);
    }

    /** Sets the keyboard with {@link #setKeyboard}. */
    protected void createKeyboard() {
    }

    /** Draws one key's label. */
    protected void drawKey(Canvas canvas, Keyboard.Key key) {
        if (key.label != null) {
            canvas.drawText(key.label.toString(), key.x + key.width / 2f, key.y + key.height / 2f, paint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Keyboard keyboard = getKeyboard();
        if (keyboard == null) {
            return;
        }
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.label != null && key.label.length() > 0) {
                drawKey(canvas, key);
            }
        }
    }

    protected Paint getPaint() {
        return paint;
    }

    protected float getTextSize() {
        return textSize;
    }

    protected int getTextColor() {
        return textColor;
    }
}
