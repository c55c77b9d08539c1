/*
 * List of Strings stored in a native vector, with element read, insert and size done by native
 * methods on the reference kept by AbstractVectorList.
 */
package com.valvavan.fw.collections;

public final class VectorListOfStrings extends AbstractVectorList<String>
{
    @Override
    protected String getElement(final long nativeReference, final int i)
    {
        return this.getCore(nativeReference, i);
    }

    @Override
    protected boolean insertElement(final long nativeReference, final int i, final String value)
    {
        return this.addCore(nativeReference, i, value);
    }

    private VectorListOfStrings(final long nativeReference)
    {
        super(nativeReference);
    }

    public VectorListOfStrings()
    {
        // Same as create(): a native vector with capacity 0.
        this(nCreateNew(0));
    }

    public static VectorListOfStrings create()
    {
        return withCapacity(0);
    }

    public static VectorListOfStrings withCapacity(final int capacity)
    {
        return new VectorListOfStrings(nCreateNew(capacity));
    }

    public static VectorListOfStrings wrap(final long nativeReference)
    {
        // Adopts an existing native vector and registers it with this new list; zero throws
        // IllegalArgumentException from CppNativePeer.
        return new VectorListOfStrings(nativeReference);
    }

    private static native long nCreateNew(final int capacity);

    /**
     * Unlike the factory, these natives are instance methods.
     */
    protected native boolean addCore(final long nativeReference, final int position, final String value);

    protected native String getCore(final long nativeReference, final int position);

    @Override
    protected native int sizeCore(final long nativeReference);
}
