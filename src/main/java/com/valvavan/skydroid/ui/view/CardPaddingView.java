/*
 * A FrameLayout that inflates view_card_padding into itself and exposes the top and bottom shadow
 * child views. Callers use these to show or hide the shadows around a card.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;

public class CardPaddingView extends FrameLayout {
    private View topShadow;
    private View bottomShadow;

    public CardPaddingView(Context context) {
        this(context, null);
    }

    public CardPaddingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardPaddingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout must contain the ids topShadow and bottomShadow, or the getters return null.
        inflate(context, R.layout.view_card_padding, this);

        topShadow = findViewById(R.id.topShadow);
        bottomShadow = findViewById(R.id.bottomShadow);
    }

    public View getTopShadow() {
        return topShadow;
    }

    public View getBottomShadow() {
        return bottomShadow;
    }
}
