package ly.img.android.sdk.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import ly.img.android.sdk.models.chunk.MultiRect;

/*
 * Stand-in for the photo-editor SDK's TextInBoundsDrawer (the SDK core is not served).
 * Lays out a text in lines of a given width (or its own width when none is set) with a paint and
 * draws it; the bounds are centred on the origin. WorkerSafe is a copy a worker thread may use
 * while the main thread changes the drawer.
 */
public class TextInBoundsDrawer {

    /** Text, paint and width at one moment, with the layout made from them. */
    public static class WorkerSafe {
        private final String text;
        private final TextPaint paint;
        private final int width;
        private StaticLayout layout;

        WorkerSafe(String text, TextPaint paint, int width) {
            this.text = text != null ? text : "";
            this.paint = new TextPaint(paint);
            this.width = width;
        }

        public WorkerSafe copy() {
            return new WorkerSafe(text, paint, width);
        }

        private StaticLayout layout() {
            if (layout == null) {
                int w = width > 0 ? width : Math.max(1, (int) Math.ceil(measureWidth()));
                Layout.Alignment alignment = paint.getTextAlign() == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER
                        : paint.getTextAlign() == Paint.Align.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                TextPaint layoutPaint = new TextPaint(paint);
                layoutPaint.setTextAlign(Paint.Align.LEFT);
                layout = new StaticLayout(text, layoutPaint, w, alignment, 1f, 0f, false);
            }
            return layout;
        }

        private float measureWidth() {
            float max = 0;
            for (String line : text.split("\n", -1)) {
                max = Math.max(max, paint.measureText(line));
            }
            return max;
        }

        public String getText() {
            return text;
        }

        public TextPaint getTextPaint() {
            return paint;
        }

        public int getWidth() {
            return width > 0 ? width : Math.round(measureWidth());
        }

        /** The width of the widest laid out line. */
        public float getTextWidth() {
            StaticLayout l = layout();
            float max = 0;
            for (int i = 0; i < l.getLineCount(); i++) {
                max = Math.max(max, l.getLineWidth(i));
            }
            return max;
        }

        public float getLineHeight() {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            return metrics.descent - metrics.ascent;
        }

        public float getTextPadding() {
            return getLineHeight() / 5;
        }

        /** The bounds of the laid out text, centred on the origin. */
        public MultiRect getTextBounds(MultiRect bounds) {
            float w = getWidth();
            float h = layout().getHeight();
            bounds.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
            return bounds;
        }

        public MultiRect obtainBounds() {
            return getTextBounds(MultiRect.obtain());
        }

        /** Draws the text into its bounds (centred on the origin). */
        public void draw(Canvas canvas) {
            RectF bounds = obtainBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            layout().getPaint().setColor(paint.getColor());
            layout().draw(canvas);
            canvas.restore();
        }
    }

    private String text = "";
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int width = -1;
    private WorkerSafe current;
    private WorkerSafe workerSafe;

    private WorkerSafe current() {
        if (current == null) {
            current = new WorkerSafe(text, paint, width);
        }
        return current;
    }

    public TextPaint getTextPaint() {
        return paint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text, boolean keepWidth) {
        this.text = text != null ? text : "";
        if (!keepWidth) {
            width = -1;
        }
        invalidate(false);
    }

    public void setTextAndPaint(String text, boolean keepWidth, TextPaint paint) {
        this.paint.set(paint);
        setText(text, keepWidth);
    }

    /** The line width (-1 until set: the text's own width). */
    public int getWidth() {
        return current().getWidth();
    }

    public void setWidth(int width) {
        this.width = width;
        invalidate(false);
    }

    public float getTextWidth() {
        return current().getTextWidth();
    }

    public float getLineHeight() {
        return current().getLineHeight();
    }

    public float getTextPadding() {
        return current().getTextPadding();
    }

    public MultiRect getTextBounds(MultiRect bounds) {
        return current().getTextBounds(bounds);
    }

    public MultiRect obtainBounds() {
        return current().obtainBounds();
    }

    public void draw(Canvas canvas) {
        current().draw(canvas);
    }

    /** Drops the layout (the paint or text changed); with paintChanged the worker copy is renewed too. */
    public void invalidate(boolean paintChanged) {
        current = null;
        if (paintChanged) {
            workerSafe = null;
        }
    }

    /** Takes the present state as the worker copy. */
    public synchronized void updateWorkerSafe() {
        workerSafe = current().copy();
    }

    @NonNull
    public synchronized WorkerSafe getWorkerSafe() {
        if (workerSafe == null) {
            workerSafe = current().copy();
        }
        return workerSafe;
    }
}
