/*
 * A frame that holds one swappable row view and fixes its own height by the class of that row: a
 * mosaic row gets one row-size unit, a playback row two, any other view one, and no content gives
 * zero. It claims every touch event for itself, so a tap is handled by the row as a whole rather
 * than by one of its children.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.mosaic.view.MosaicRowView;
import com.valvavan.skydroid.music.view.PlaybackRowView;

/**
 * Wraps a row view and sizes its height by the kind of row it holds.
 */
public class ExpandableRowView extends FrameLayout {

    private View content;
    /**
     * Both sizes come from the same dimension resource, so mosaic rows and plain rows end up
     * equally tall.
     */
    private int columnWidth;
    private final int rowHeight;

    public ExpandableRowView(Context context) {
        this(context, null);
    }

    public ExpandableRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        columnWidth = this.getResources().getDimensionPixelSize(R.dimen.list_row_size);
        rowHeight = this.getResources().getDimensionPixelSize(R.dimen.list_row_size);
        // A transparent foreground drawable is drawn over the content.
        setForeground(new ColorDrawable(getResources().getColor(R.color.transparent)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true keeps every touch event from reaching the content, so the row handles
        // taps itself.
        return true;
    }

    public void setContent(View view) {
        // Setting the same view again does nothing; a different view replaces the old one.
        if (view != content) {
            removeView(content);
            content = view;
            if (content instanceof MosaicRowView) {
                for(int i=0; i<((MosaicRowView) content).getChildCount(); i++) {
                    View child = ((MosaicRowView) content).getChildAt(i);
                    // Mosaic children lose only their bottom padding, keeping the other three
                    // sides, and are made non-clickable.
                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), 0);
                    child.setClickable(false); // Ensures that this surfaces the tap to the row level.
                }
            }
            // Index 0 places the content first among this frame's children.
            addView(content, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super still measures the children before this view's own size is overridden. Width is
        // the spec size whatever its mode; if the row size is 100 px, a mosaic row is 100 px tall
        // and a playback row 200 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if(content instanceof MosaicRowView) {
            height = columnWidth;
        } else if(content instanceof PlaybackRowView) {
            height = columnWidth * 2;
        } else if (content != null) {
            height = rowHeight;
        }
        setMeasuredDimension(width, height);
    }

    public View getContent() {
        return content;
    }

}
