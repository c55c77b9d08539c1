/*
 * A click listener that puts a multi-choice manager into selection mode at a fixed position, then
 * forwards the click to an optional delegate.
 */
package com.valvavan.skydroid.ui.menu;

import android.view.View;
import android.view.View.OnClickListener;

import com.valvavan.skydroid.manager.UpMultiChoiceManager;

/**
 * Put a list into "selection mode" upon click.
 */
public class EnterSelectionOnClickListener implements OnClickListener {

    private final UpMultiChoiceManager manager;
    private final int position;
    private final OnClickListener delegate;

    public EnterSelectionOnClickListener(UpMultiChoiceManager manager, int position,
                                         OnClickListener delegate) {
        this.manager = manager;
        this.position = position;
        this.delegate = delegate;
    }

    public EnterSelectionOnClickListener(UpMultiChoiceManager manager, int position) {
        this(manager, position, null);
    }

    /**
     * Selection mode is set before the delegate runs, and a null delegate is simply skipped.
     */
    @Override public void onClick(View view) {
        manager.setSelectionMode(position);
        if (delegate != null) {
            delegate.onClick(view);
        }
    }
}
