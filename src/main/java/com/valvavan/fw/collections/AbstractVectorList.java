/*
 * Exposes a native vector as a java.util.List with append, insert, indexed read, size and forward
 * iteration. Subclasses supply three hooks that take the native reference held by the
 * CppNativePeer created in the constructor: element read, element insert at a position, and size.
 * Every List method routes through those hooks, and the searching, removing, replacing and
 * list-iterator methods throw UnsupportedOperationException.
 */
package com.valvavan.fw.collections;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public abstract class AbstractVectorList<E> implements List<E>
{

    /**
     * Created once in the constructor and registered with this list as its owner.
     */
    private final CppNativePeer peer;

    protected abstract E getElement(long nativeReference, int i);

    /**
     * Returns whether the insert changed the vector; add and addAll pass that result on.
     */
    protected abstract boolean insertElement(long nativeReference, int i, E value);

    protected abstract int sizeCore(long nativeReference);

    protected AbstractVectorList(final long nativeReference)
    {
        this.peer = new CppNativePeer(nativeReference, this);
    }

    public final long getNativeReference()
    {
        return this.peer.getPointer();
    }

    @Override
    public final boolean add(final E object)
    {
        Preconditions.checkNotNull(object, "object");

        // Appending means inserting at the current size, so an empty list inserts at 0.
        return this.insertElement(getNativeReference(), this.size(), object);
    }

    @Override
    public final void add(final int index, final E object)
    {
        Preconditions.checkNotNull(object, "object");

        // The insert's success flag is dropped because this List method returns nothing.
        this.insertElement(getNativeReference(), index, object);
    }

    @Override
    public final boolean addAll(final Collection<? extends E> collection)
    {
        Preconditions.checkNotNull(collection, "collection");

        boolean changed = false;

        for(final E e : collection)
        {
            // The |= keeps true once any element was added; an empty collection returns false.
            changed |= this.add(e);
        }

        return changed;
    }

    @Override
    public final boolean addAll(int index, final Collection<? extends E> collection)
    {
        Preconditions.checkNotNull(collection, "collection");

        boolean changed = false;

        for(final E e : collection)
        {
            // Elements go straight to insertElement without add's null check; advancing index
            // keeps their order, so inserting [a, b] at 1 into [x, y] gives [x, a, b, y].
            changed |= this.insertElement(getNativeReference(), index, e);
            ++index;
        }

        return changed;
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(final Object object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsAll(final Collection<?> collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final E get(final int index)
    {
        // Range checking is left to the subclass's getElement.
        return this.getElement(getNativeReference(), index);
    }

    @Override
    public final int indexOf(final Object object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isEmpty()
    {
        return this.size() == 0;
    }

    @Override
    public final Iterator<E> iterator()
    {
        return new VectorIterator();
    }

    @Override
    public final int lastIndexOf(final Object object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ListIterator<E> listIterator()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ListIterator<E> listIterator(final int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final E remove(final int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(final Object object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(final Collection<?> collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(final Collection<?> collection)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final E set(final int index, final E object)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size()
    {
        return sizeCore(getNativeReference());
    }

    @Override
    public final List<E> subList(final int start, final int end)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray()
    {
        final int size = this.size();
        final Object[] array = new Object[size];

        for(int i = 0; i < size; ++i)
        {
            // Each slot is filled by a separate get call, so each element is its own native read.
            array[i] = this.get(i);
        }

        return array;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(final T[] array)
    {
        Preconditions.checkNotNull(array, "array");

        final int size = this.size();

        // The supplied array only provides the runtime component type; it is never filled, and a
        // new array of exactly size elements is always returned. An element not assignable to that
        // type raises ArrayStoreException.
        return (T[])Arrays.copyOf(toArray(), size, array.getClass());
    }

    private class VectorIterator implements Iterator<E>
    {
        private int position;

        public VectorIterator()
        {
            super();

            this.position = 0;
        }

        @Override
        public boolean hasNext()
        {
            // Size is reread on each call, so elements appended during iteration are also visited.
            return this.position < AbstractVectorList.this.size();
        }

        @Override
        public E next()
        {
            E result;

            try
            {
                result = AbstractVectorList.this.get(this.position);
                ++this.position;
            }
            catch(final IndexOutOfBoundsException e)
            {
                // Iterator requires NoSuchElementException past the end; position is not advanced
                // when get fails.
                throw new NoSuchElementException();
            }

            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

}
