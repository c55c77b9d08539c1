package ly.img.android.sdk.utils;


/*
 * Stand-in for the photo-editor SDK class DataSourceArrayList (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class DataSourceArrayList<T> extends java.util.ArrayList<T> {
    public interface Callback {
        void onDataChanged(java.util.List sender);

        void onItemAdded(java.util.List sender, int position);

        void onItemRangeAdded(java.util.List sender, int position, int amount);

        void onItemUpdated(java.util.List sender, int position);

        void onItemRangeUpdated(java.util.List sender, int fromPosition, int toPosition);

        void onItemRemoved(java.util.List sender, int position);
    }
}
