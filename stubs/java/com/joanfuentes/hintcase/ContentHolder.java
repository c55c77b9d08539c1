// Stand-in for the HintCase library (com.joanfuentes:HintCase), which is not served: the block a
// HintCase shows beside its target.
package com.joanfuentes.hintcase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class ContentHolder {
    public abstract View getView(Context context, HintCase hintCase, ViewGroup parent);

    /** Called once the block has been laid out inside the hint. */
    public void onLayout() {
    }
}
