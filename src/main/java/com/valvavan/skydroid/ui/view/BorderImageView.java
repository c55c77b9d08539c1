/*
 * An ImageView that draws a border drawable, thumbnail_border by default, after everything else
 * the view draws, so the border sits on top. The view keeps the drawable sized to the view and in
 * step with the view's drawable state. The int overload resolves a resource and hands it to the
 * Drawable overload.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valvavan.skydroid.R;

public class BorderImageView extends ImageView {
    /**
     * Held in this class rather than as the platform foreground, because the setForeground
     * override never calls super.
     */
    private Drawable borderDrawable;

    public BorderImageView(Context context) {
        this(context, null);
    }

    public BorderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BorderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setForeground(R.drawable.thumbnail_border);
    }

    /**
     * Get Drawable and call setForeground(Drawable)
     *
     * @param resid Drawable Resource Id
     */
    public void setForeground(int resid) {
        Drawable d = getResources().getDrawable(resid);
        setForeground(d);
    }

    /**
     * Set border & its state
     *
     * @param d A Drawable Object
     */
    @Override
    public void setForeground(Drawable d) {
        // Setting the same drawable again does nothing, so its callback is not re-registered and
        // no layout is requested.
        if (borderDrawable == d)
            return;

        if (borderDrawable != null) {
            // Detaches the old drawable so it can no longer invalidate or schedule work on this
            // view.
            borderDrawable.setCallback(null);
            unscheduleDrawable(borderDrawable);
        }

        borderDrawable = d;

        if (d != null) {
            // The callback, together with verifyDrawable, lets the border's own invalidations
            // redraw this view.
            d.setCallback(this);
            if (d.isStateful()) {
                // Copies the current pressed or selected state at once, without waiting for the
                // next state change.
                d.setState(getDrawableState());
            }
        }

        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without the border check, invalidations and scheduled frames coming from the border
        // drawable would be rejected.
        return super.verifyDrawable(who) || (who == borderDrawable);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (borderDrawable != null) {
            borderDrawable.jumpToCurrentState();
        }
    }

    /**
     * Adding View state for Border
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (borderDrawable != null && borderDrawable.isStateful()) {
            borderDrawable.setState(getDrawableState());
        }
    }

    /**
     * Match our view size for border
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (borderDrawable != null) {
            // Stretches the border over the whole measured view. onSizeChanged repeats this for
            // later size changes.
            borderDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (borderDrawable != null) {
            borderDrawable.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (borderDrawable != null) {
            // Drawn after super.draw, so it covers anything subclasses paint in onDraw.
            borderDrawable.draw(canvas);
        }
    }
}
