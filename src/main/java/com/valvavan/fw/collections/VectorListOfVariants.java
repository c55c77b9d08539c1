/*
 * List of Variants held in a native vector: inserts pass each Variant's native reference, and
 * reads wrap the returned reference in a new Variant. The static factories turn an arbitrary
 * collection into such a list, appending element by element.
 */
package com.valvavan.fw.collections;

import com.valvavan.fw.Variant;
import com.valvavan.util.Preconditions;

import java.util.Collection;

import valvavan.core.Func1;

public final class VectorListOfVariants extends AbstractVectorList<Variant>
{
    @Override
    protected Variant getElement(final long nativeReference, final int i)
    {
        return getVariant(nativeReference, i);
    }

    @Override
    protected boolean insertElement(final long nativeReference, final int i, final Variant value)
    {
        return insertVariant(nativeReference, i, value);
    }

    private VectorListOfVariants(final long nativeReference)
    {
        super(nativeReference);
    }

    public VectorListOfVariants()
    {
        this(nCreateNew());
    }

    public static <T> VectorListOfVariants fromCollection(final Collection<T> collection, final Func1<T, Variant> converter)
    {
        Preconditions.checkNotNull(collection, "collection");
        Preconditions.checkNotNull(converter, "converter");

        VectorListOfVariants result;

        // An existing VectorListOfVariants is returned as is, and the converter is not applied to
        // it.
        if(collection instanceof VectorListOfVariants)
        {
            result = (VectorListOfVariants)collection;
        }
        else
        {
            result = new VectorListOfVariants();

            for(final T value : collection)
            {
                // add rejects null, so a converter returning null throws partway, leaving the
                // earlier values appended.
                result.add(converter.apply(value));
            }
        }

        return result;
    }

    public static VectorListOfVariants fromVariants(final Collection<Variant> variants)
    {
        Preconditions.checkNotNull(variants, "collection");

        VectorListOfVariants result;

        // Returns the same instance, not a copy, so later changes through either reference affect
        // both.
        if(variants instanceof VectorListOfVariants)
        {
            result = (VectorListOfVariants)variants;
        }
        else
        {
            result = new VectorListOfVariants();

            for(final Variant value : variants)
            {
                result.add(value);
            }
        }

        return result;
    }


    private static native boolean nAddCore(long peer, int index, long variant);

    private static native long nCreateNew();

    private static native long nGetCore(long vector, int index);

    private static native int nSizeCore(long peer);

    protected boolean insertVariant(long nativeReference, int i, Variant variant)
    {
        // Only the reference is passed; the Java Variant keeps its own peer.
        return nAddCore(nativeReference, i, variant.getReference());
    }

    protected Variant getVariant(long nativeReference, int i)
    {
        // Each read builds a new Variant, so two gets of one index give distinct objects that are
        // equal by value; a zero reference gives null.
        return Variant.fromReference(nGetCore(nativeReference, i));
    }

    @Override
    protected int sizeCore(long nativeReference) {
        return nSizeCore(nativeReference);
    }

}
