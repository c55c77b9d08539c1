/*
 * A view that paints a filled triangle, with an optional outline and a drop shadow, and points it
 * by rotating the whole view. The shape is always drawn pointing up: its base runs along the
 * bottom edge and its apex sits at the horizontal centre, one third of the height down. During
 * each draw the view is rotated by 0, 90, 180 or 270 degrees to match the chosen direction. The
 * setters only store values and do not call invalidate, so changes show on the next draw.
 */
package com.valvavan.skydroid.ui.onboarding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleShapeView extends View
{
    public enum Direction
    {
        UP, DOWN, RIGHT, LEFT
    }

    private Path fillPath = new Path();
    private Direction direction;
    private Path strokePath = new Path();
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int fillColor;
    private int strokeColor;
    private int strokeWidth;
    private int shadowSize;
    private boolean hasStroke;

    /**
     * Shared by all instances as the starting direction. Each initialize call copies it into
     * direction.
     */
    private static Direction defaultDirection = Direction.UP;

    public TriangleShapeView(Context context)
    {
        super(context);
        initialize();
    }

    public TriangleShapeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public TriangleShapeView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * The stroke paint uses STROKE style, so the outline is drawn as lines and not filled.
     */
    private void initialize()
    {
        direction = defaultDirection;
        hasStroke = false;
        fillPath = new Path();
        fillPaint = new Paint();
        strokePath = new Path();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int W = this.getWidth();
        int H = this.getHeight();
        float w = W;
        float h = H;

        drawFill(canvas, w, h);

        if (hasStroke)
        {
            drawStroke(canvas, w, h);
        }

        // Rotation is set on the view itself during drawing, so the canvas content stays upright
        // while the whole view turns. For example, DOWN rotates the view 180 degrees.
        if (direction != Direction.UP)
        {
            applyRotation(direction);
        }
        else
        {
            this.setRotation(0);
        }
    }

    /**
     * No segment runs along the base, so only the two slanted sides are outlined. For example, at
     * 30 by 30 pixels the lines run from (0,30) to (15,10) to (30,30) and back.
     */
    private void drawStroke(Canvas canvas, float w, float h)
    {
        //Draws the stroke from the bottom-left corner to the apex, on to the bottom-right corner and back
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePath.reset();
        strokePath.moveTo(0, h);
        strokePath.lineTo(w / 2.f, h / 3.f);
        strokePath.lineTo(w, h);
        strokePath.lineTo(w / 2.f, h / 3.f);
        strokePath.lineTo(0, h);
        strokePath.close();
        canvas.drawPath(strokePath, strokePaint);
    }

    private void drawFill(Canvas canvas, float w, float h)
    {
        fillPaint.setColor(fillColor);
        fillPath.reset();
        fillPath.moveTo(0, h);
        fillPath.lineTo(w / 2.f, h / 3.f);
        fillPath.lineTo(w, h);
        fillPath.close();
        // A black shadow offset by 1 px right and 1 px down, blurred by shadowSize. A shadowSize
        // of 0, the default, draws no shadow.
        fillPaint.setShadowLayer(shadowSize, 1, 1, Color.BLACK);
        // A software layer is used because paint shadow layers on paths are not drawn on older
        // hardware-accelerated canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        canvas.drawPath(fillPath, fillPaint);
    }

    private void applyRotation(Direction direction)
    {
        switch (direction)
        {
            case RIGHT:
                this.setRotation(90);
                break;
            case DOWN:
                this.setRotation(180);
                break;
            case LEFT:
                this.setRotation(270);
                break;
            default: //do nothing. it's up
        }
    }

    /**
     * Only the fill colour is stored; the view's real background is left unchanged. The default
     * fill colour is 0, fully transparent, until this is called.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        fillColor = color;
    }

    /**
     * Once called, hasStroke stays true for the life of the view, because no setter clears it.
     */
    public void setStroke(int size, int color)
    {
        hasStroke = true;
        strokeWidth = size;
        strokeColor = color;
    }

    public void setDirection(Direction direction)
    {
        this.direction = direction;
    }

    public void setShadowSize(int shadowSize)
    {
        this.shadowSize = shadowSize;
    }
}
