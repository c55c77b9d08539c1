/*
 * A row view that inflates its layout into itself and keeps references to the title and icon found
 * in it. Callers attach separate click handlers to the title and the icon, and any handler on the
 * row itself is cleared.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class AddLinkContextRowView extends FrameLayout {
    private LinearLayout contextFrame;
    private UpTextView contextTitle;
    private ImageView contextIcon;

    public AddLinkContextRowView(Context context) {
        this(context, null);
    }

    public AddLinkContextRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddLinkContextRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This must run before the findViewById calls below, because with this view as the root
        // the inflated children become its own children and only then can be found.
        inflate(getContext(), R.layout.view_context_link_view, this);
        contextFrame = (LinearLayout) findViewById(R.id.contextFrame);
        contextTitle = (UpTextView) findViewById(R.id.contextTitle);
        contextIcon = (ImageView) findViewById(R.id.contextIcon);

        setBackground(getResources().getDrawable(R.drawable.main_selector));
    }

    /**
     * Either listener may be null, which removes the handler from that child.
     */
    public void setRowClickListeners(OnClickListener titleClickListener, OnClickListener iconClickListener) {
        contextTitle.setOnClickListener(titleClickListener);
        contextIcon.setOnClickListener(iconClickListener);

        // Clears any listener previously set on the whole row, so taps are handled only by the
        // title and icon handlers.
        setOnClickListener(null);
    }
}
