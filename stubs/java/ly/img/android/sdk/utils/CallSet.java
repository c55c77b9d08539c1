package ly.img.android.sdk.utils;

import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the photo-editor SDK's CallSet (the SDK core is not served): an ordered set of
 * objects (strongly held, unlike WeakCallSet) that may change while it is iterated.
 */
public abstract class CallSet<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<T> items = new CopyOnWriteArrayList<>();

    public void add(T item) {
        items.addIfAbsent(item);
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
