// Stand-in for the recipient-chips library (android-chips API), whose com.chips build is not
// served: draws an entry's name (or address) on a rounded background in place of its text.
package com.chips.recipientchip;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.chips.RecipientEntry;

/**
 * Paints the chip itself as a grey rounded box holding the label text, unlike the library's chip,
 * which is an image span drawing a prepared bitmap.
 */
public class VisibleRecipientChip extends ReplacementSpan implements DrawableRecipientChip {
    private static final int BACKGROUND_COLOR = 0xffe0e0e0;
    private final RecipientEntry entry;
    private final CharSequence value;

    public VisibleRecipientChip(RecipientEntry entry) {
        this.entry = entry;
        this.value = entry.getDestination();
    }

    @Override
    public RecipientEntry getEntry() {
        return entry;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    private String getLabel() {
        return TextUtils.isEmpty(entry.getDisplayName()) ? entry.getDestination() : entry.getDisplayName();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(getLabel()) + paint.getTextSize());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int color = paint.getColor();
        float width = paint.measureText(getLabel()) + paint.getTextSize() / 2;
        float radius = (bottom - top) / 2f;
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRoundRect(new RectF(x, top, x + width, bottom), radius, radius, paint);
        paint.setColor(color);
        canvas.drawText(getLabel(), x + paint.getTextSize() / 4, y, paint);
    }
}
