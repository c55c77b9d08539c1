package com.valvavan.skydroid.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * this is a basic ViewHolder to wrap the hold view to access it
 */
public class SimpleViewHolder<V extends View> extends RecyclerView.ViewHolder {

    public SimpleViewHolder(V itemView) {
        super(itemView);
    }

    public V getView() {
        // The unchecked cast holds because the constructor accepts only a V.
        return (V) itemView;
    }
}
