/*
 * A horizontal row holding one text view, used as a menu entry: the constructor sets its id, text
 * size, fixed height and style, and it starts hidden. The text width resets to wrap content
 * whenever the text changes, so a width set through setMenuItemWidth must be applied again
 * afterward. getMenuItemWidth reads the text view's laid-out width, which is 0 before layout.
 */
package com.valvavan.skydroid.ui.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.MenuStyle;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

public class UpMenuItem extends LinearLayout {

    private UpTextView textView;
    private String name;
    /**
     * Starts as UNDEFINED so the constructor's setStyle call differs from it and applies padding
     * and colors, unless UNDEFINED itself is passed.
     */
    private MenuStyle style = MenuStyle.UNDEFINED;
    private PopupWindow popupWindow;

    public UpMenuItem(PopupWindow popupWindow, Context context, int id, String name, MenuStyle style) {
        super(context);

        this.popupWindow = popupWindow;
        this.name = name;

        setId(id);

        this.textView = new UpTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.textsize_large));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setOrientation(HORIZONTAL);
        addView(textView);

        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.up)));
        setStyle(style);
        setText(name);

        // Created GONE, so it shows only once a caller changes its visibility.
        setVisibility(View.GONE);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        textView.setText(text);
        setMenuItemWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setText(int resId) {
        textView.setText(resId);
        setMenuItemWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public int getMenuItemWidth() {
        return this.textView.getWidth();
    }

    public void setMenuItemWidth(int width) {

        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = width;

        this.textView.setLayoutParams(layoutParams);
    }

    public void setStyle(MenuStyle style) {
        // Calling again with the current style does nothing, so background, color and padding are
        // not reapplied.
        if (this.style != style) {
            this.style = style;

            int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);

            if (style == MenuStyle.LIGHT) {
                setBackground(getResources().getDrawable(R.drawable.main_selector));
                textView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            } else if (style == MenuStyle.DARK) {
                setBackground(getResources().getDrawable(R.drawable.overflow_menu_selector_dark));
                textView.setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
                // Dark items get one extra action-bar height of horizontal padding on each side.
                padding += DisplayHelper.getInstance().getActionBarHeight(getContext());
            }

            // Any other style, such as UNDEFINED, gets only the normal padding, with background
            // and text color left unchanged.
            setPadding(padding, 0, padding, 0);
        }
    }

}
