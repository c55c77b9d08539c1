package ly.img.android.sdk.utils;


/*
 * Stand-in for the photo-editor SDK's DataSourceArrayList (the SDK core is not served): a list of
 * config entries that tells its callbacks (e.g. the sticker panel) when entries are added, changed
 * or removed.
 */
public class DataSourceArrayList<T> extends java.util.ArrayList<T> {
    private final java.util.List<Callback> callbacks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean add(T item) {
        boolean added = super.add(item);
        for (Callback callback : callbacks) {
            callback.onItemAdded(this, size() - 1);
        }
        return added;
    }

    @Override
    public T set(int index, T item) {
        T old = super.set(index, item);
        for (Callback callback : callbacks) {
            callback.onItemUpdated(this, index);
        }
        return old;
    }

    @Override
    public T remove(int index) {
        T old = super.remove(index);
        for (Callback callback : callbacks) {
            callback.onItemRemoved(this, index);
        }
        return old;
    }

    public interface Callback {
        void onDataChanged(java.util.List sender);

        void onItemAdded(java.util.List sender, int position);

        void onItemRangeAdded(java.util.List sender, int position, int amount);

        void onItemUpdated(java.util.List sender, int position);

        void onItemRangeUpdated(java.util.List sender, int fromPosition, int toPosition);

        void onItemRemoved(java.util.List sender, int position);
    }
}
