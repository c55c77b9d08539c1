package ly.img.android.sdk.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Weak reference container
 *
 * @param <E> save Type
 */
public abstract class WeakCallSet<E> implements Iterable<E> {
    /**
     * One lock guards the references array. An iteration holds it only while iterator() takes
     * the array.
     */
    private final Lock lock = new ReentrantLock();

    @Override
    public Iterator<E> iterator() {
        // Each call gets its own iterator over the current array and no lock stays held, so an
        // iteration ended early by a break or an exception blocks no other thread. Slots cleared
        // meanwhile are skipped; an array grown meanwhile is not seen.
        lock.lock();
        SingleIterator iterator = new SingleIterator(references);
        lock.unlock();
        return iterator;
    }

    /**
     * A null slot and a slot whose target was collected both count as empty. The array only ever
     * grows, one slot at a time.
     */
    protected WeakReference<E>[] references = new WeakReference[1];

    /**
     * Adds a object to the container
     *
     * @param object to save
     */
    public void add(E object) {
        lock.lock();
        boolean emptySlotWasNotFound = true;

        int insertPos = -1;
        for (int i = 0; i < references.length; i++) {
            E save = null;
            if (references[i] != null) {
                save = references[i].get();
            }
            // find save position

            if (save == null) {
                if (insertPos == -1) {
                    insertPos = i;
                }
            } else if (save.equals(object)) {
                emptySlotWasNotFound = false;
                break;
            }
        }

        // The array grows by one only when no slot was free and no equal object was met during the
        // scan.
        if (emptySlotWasNotFound) {
            // in case that an empty slot was not found

            if (insertPos == -1) {
                // Make a new references list with one more space
                WeakReference<E>[] newReferences = new WeakReference[references.length + 1];

                // Copy the a old list in
                System.arraycopy(references, 0, newReferences, 0, references.length);

                // insert the new save
                newReferences[references.length] = new WeakReference<E>(object);

                // set the new reference list
                references = newReferences;
            } else {
                references[insertPos] = new WeakReference<E>(object);
            }
        }
        lock.unlock();
    }

    /**
     * Adds a object to the container. The object can only occur once. This is a compare by
     * identity.
     *
     * @param object to save
     */
    public void addByIdentity(E object) {
        lock.lock();
        boolean emptySlotWasNotFound = true;
        int insertPos = -1;
        for (int i = 0; i < references.length; i++) {

            E save = null;
            if (references[i] != null) {
                save = references[i].get();
            }

            if (save == object) {
                emptySlotWasNotFound = false;
                break;
            } else if (save == null && insertPos == -1) {
                insertPos = i;
            } // find save position
        }

        if (emptySlotWasNotFound) {
            // The array grows by one only when there was no empty slot and no identical entry.
            if (insertPos == -1) {
                // Make a new references list widh one more spase
                WeakReference<E>[] newReferences = new WeakReference[references.length + 1];
                // Copy the a old lest to it
                System.arraycopy(references, 0, newReferences, 0, references.length);
                // insert the new save
                newReferences[references.length] = new WeakReference<E>(object);
                // set the new reference list
                references = newReferences;
            } else {
                references[insertPos] = new WeakReference<E>(object);
            }
        }
        lock.unlock();
    }

    /**
     * Inserts a object to the container
     *
     * @param object to save
     */
    public void insert(E object) {
        // The reference is built before locking, so the allocation happens outside the lock.
        WeakReference<E> ref = new WeakReference<E>(object);
        lock.lock();
        boolean emptySlotWasNotFound = true;
        // No duplicate check is made; the object goes into the first empty slot.
        for (int i = 0; i < references.length; i++) {
            E save = null;
            if (references[i] != null) {
                save = references[i].get();
            }
            // find save position

            if (save == null) {
                // in case that an empty slot was found

                references[i] = ref;
                emptySlotWasNotFound = false;
                break;
            }
        }

        if (emptySlotWasNotFound) {
            // in case that an empty slot was not found

            // Make a new references list with one more space
            WeakReference<E>[] newReferences = new WeakReference[references.length + 1];

            // Copy the a old list in
            System.arraycopy(references, 0, newReferences, 0, references.length);

            // insert the new save
            newReferences[references.length] = ref;

            // set the new reference list
            references = newReferences;
        }

        lock.unlock();
    }

    /**
     * Removes the reference from the list
     *
     * @param object
     * @return true when successful removed else false
     */
    public boolean remove(E object) {
        boolean removed = false;
        lock.lock();
        for (int i = 0; i < references.length; i++) {
            E save = null;
            if (references[i] != null) {
                save = references[i].get();
            }

            // Matching is by identity. Only the first match is cleared, and its slot stays in the
            // array for reuse.
            if (save == object) {
                removed = true;
                references[i] = null;
                break;
            }
        }
        lock.unlock();
        return removed;
    }

    public void clear() {
        lock.lock();
        // Slots are nulled but the array keeps its length.
        for (int i = 0; i < references.length; i++) {
            references[i] = null;
        }
        lock.unlock();
    }

    /**
     * Iterates the references array taken by {@link #iterator()}.
     */
    private final class SingleIterator implements Iterator<E> {
        protected int index = 0;
        private final WeakReference<E>[] references;

        private SingleIterator(WeakReference<E>[] references) {
            this.references = references;
        }

        @Override
        public boolean hasNext() {
            // Empty and collected slots are skipped. index is left on the live slot, so next()
            // returns that element.
            for (; index < references.length; index++) {
                E save = null;
                if (references[index] != null) {
                    save = references[index].get();
                }
                if (save != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public E next() {
            E save = null;
            for (; index < references.length ; index++) {
                if (references[index] != null) {
                    save = references[index].get();
                }
                if (save == null) {
                    continue;
                }
                // Moving past the returned slot makes the next call resume after it.
                index++;
                break;
            }
            // Running out inside next() returns null.
            return save;
        }


    }
}
