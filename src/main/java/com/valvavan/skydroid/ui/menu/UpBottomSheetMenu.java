package com.valvavan.skydroid.ui.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetBehavior.BottomSheetCallback;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * Bottom Sheet Menu object for {@link UpOverflowMenu}
 *
 */
public class UpBottomSheetMenu extends BottomSheetDialogFragment {

    private UpOverflowMenu overflowMenu;
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * Hidden and collapsed are handled alike. With a peek height of 0, a collapsed sheet shows
     * nothing.
     */
    private BottomSheetCallback bottomSheetCallback = new BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN
                    || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                UpBottomSheetMenu.this.dismiss();
            }
        }

        @Override
        public void onSlide(View view, float v) {

        }
    };

    /**
     * Instances must come from create(). This constructor alone, as the system uses it when it
     * recreates the fragment, leaves overflowMenu null, and setupDialog then closes the sheet.
     */
    public UpBottomSheetMenu() {
    }

    public static UpBottomSheetMenu create(
            final Context context, UpOverflowMenu.ClickDelegate clickDelegate, int nestingDepth) {

        final UpBottomSheetMenu menu = new UpBottomSheetMenu();

        menu.overflowMenu = new UpOverflowMenu(context, clickDelegate, null);
        menu.overflowMenu.updateItemVisibility(nestingDepth);
        menu.overflowMenu.updateItemLabels(1);

        // Header view on top of the menu items; tapping it dismisses the menu.
        View emptyTransparentView =
                LayoutInflater.from(context).inflate(R.layout.view_single_file_bottom_sheet_header, null);
        emptyTransparentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        // Index 0 puts the header above every item. Its height matches the action bar height.
        menu.overflowMenu.addView(emptyTransparentView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getActionBarHeight(context)));

        return menu;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (overflowMenu == null) {
            // Recreated by the system: the menu and its click delegate belonged to the screen that
            // built it, so the sheet closes.
            dismiss();
            return;
        }

        NestedScrollView nsv = overflowMenu.getScrollingParent();
        // The content view must be set first. BottomSheetBehavior.from reads the behavior from the
        // parent that the dialog wraps it in.
        dialog.setContentView(nsv);

        bottomSheetBehavior = BottomSheetBehavior.from((View) nsv.getParent());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The sheet is expanded on show. With a peek height of 0, the collapsed state
                // would show nothing.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        bottomSheetBehavior.setPeekHeight(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (overflowMenu != null) {
            overflowMenu.equalizeItemWidths();
        }
    }

    /**
     * This works only after setupDialog has run; before that, bottomSheetBehavior is null.
     */
    public void hide() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
}
