package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;

/**
 * Action bar custom view with a transparent background and a radial gradient behind its actions.
 */
public class FloatingUpActionBarCustomView extends UpActionBarCustomView {


    public FloatingUpActionBarCustomView(Context context, UpMultiChoiceManager multiChoiceManager,
            CategoryGroup categoryGroup) {
        super(context, multiChoiceManager, categoryGroup);
    }

    @Override
    protected void initViews(Context context) {
        super.initViews(context);
        // Transparent so whatever lies beneath the floating bar shows through; only the actions
        // get a backdrop.
        setBackgroundColor(getResources().getColor(R.color.transparent));
        // The search glyph fills its cell, so the year a pinned header shows beneath it reads
        // inside the glyph's frame.
        findViewById(R.id.actionBarIcon).setPadding(0, 0, 0, 0);
        setIcon(ArrowGlyph.SEARCH);
    }

    @Override
    protected void onLayout(boolean changed, int leftPadding, int topPadding, int rightPadding,
            int bottomPadding) {
        // Runs after super.onLayout so the container's measured width is current. The drawable is
        // fetched again on every layout pass.
        super.onLayout(changed, leftPadding, topPadding, rightPadding, bottomPadding);

        // set circular gradient
        Drawable drawable = getResources().getDrawable(R.drawable.gradient_white_radial);
        // The radius is 85% of the actions container's measured width, so 200 px gives 170 px.
        // Other drawable types are set without a radius change.
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setGradientRadius(
                    getActionsContainer().getMeasuredWidth() * 0.85F);
        }
        getActionsContainer().setBackground(drawable);
    }
}
