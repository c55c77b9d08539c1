/*
 * Inflates a layout holding one text view into this frame and lets callers set its message either
 * from a string resource id or from a plain string. The one- and two-argument constructors both
 * delegate to the three-argument one, so the inflation and lookup run once per construction.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Special view to show messages within the activity feed.
 */
public class ActivityContentMessageView extends FrameLayout {
    private final UpTextView messageText;

    public ActivityContentMessageView(Context context) {
        this(context, null);
    }

    public ActivityContentMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivityContentMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        inflate(context, R.layout.view_activity_content_message, this);
        // The lookup has to follow inflate, because the text view exists only after the layout is
        // added to this frame, and both setMessage overloads rely on it.
        messageText = (UpTextView) findViewById(R.id.limitedMessage);
    }

    public void setMessage(@StringRes int message) {
        messageText.setText(message);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }
}
