/*
 * Inflates a row with a single see-more text and indents it to line up with the comment content.
 * Left padding is the DisplayHelper size plus the normal padding, and right padding is just the
 * normal padding. For example, a size of 48 px and normal padding of 16 px give 64 on the left and
 * 16 on the right.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

public class CommentSeeMoreView extends FrameLayout {

    private final UpTextView seeMoreText;

    public CommentSeeMoreView(Context context) {
        this(context, null);
    }

    public CommentSeeMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public CommentSeeMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_comment_see_more_view, this);
        
        seeMoreText = (UpTextView) findViewById(R.id.seeMoreText);

        int paddingHorizontal = getContext().getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
        int paddingLeft = DisplayHelper.getInstance().getUpSize(getContext()) + paddingHorizontal;
        setPadding(paddingLeft, 0, paddingHorizontal, 0);

        // The selector background gives the whole row pressed-state feedback.
        setBackground(getResources().getDrawable(R.drawable.main_selector));
    }
}
