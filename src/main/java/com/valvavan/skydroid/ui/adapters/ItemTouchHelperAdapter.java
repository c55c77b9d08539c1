package com.valvavan.skydroid.ui.adapters;

/**
 * Used to receive events from {@link android.support.v7.widget.helper.ItemTouchHelper.Callback} within an adapter.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time an item is shifted,
     * and <b>not</b> at the end of a "drop" event.<br/> <br/> Implementations should call {@link RecyclerView.Adapter#notifyItemMoved(int,
     * int)} after adjusting the underlying data to reflect this move.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   Then resolved position of the moved item.
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     */
    void onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.<br/> <br/> Implementations should call {@link RecyclerView
     * .Adapter#notifyItemRemoved(int)} after adjusting the underlying data to reflect this removal.
     *
     * @param position The position of the item dismissed.
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     */
    void onItemDismiss(int position);

}
