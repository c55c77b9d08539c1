/*
 * A header bar that inflates its own layout, shows a title rendered from HTML, and draws a down
 * arrow to the left of that title. Each of the three constructors runs initView, so the title view
 * always exists before setText can be called.
 */
package com.valvavan.skydroid.mosaic.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;

/**
 * Reusable floating header view.
 */
public class FloatingHeaderView extends FrameLayout {

    private TextView headerTitleView;

    public FloatingHeaderView(Context context) {
        super(context);
        initView();
    }

    public FloatingHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FloatingHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.view_floating_header, this);
        // Kept so setText can update it without another lookup.
        headerTitleView = (TextView) findViewById(R.id.headerTitle);
        // Down arrow to the left of the title.
        headerTitleView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.zoom_arrow_down,
                0,
                0,
                0
        );
        // Sets the gap between the arrow and the text.
        headerTitleView.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.normal_padding)
        );
    }

    public void setText(String text) {
        // A null title is ignored and the previous text stays. Markup is rendered, so
        // "<b>Title</b>" shows in bold.
        if (text != null) {
            headerTitleView.setText(Html.fromHtml(text));
        }
    }
}
