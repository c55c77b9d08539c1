/*
 * Holds one value of a native tagged union (ints, longs, booleans, doubles, strings, bytes,
 * several ID kinds and content hashes) behind a CppNativePeer. Factory methods ask native code to
 * create the value and wrap the returned reference; the constructor then reads the native type tag
 * once and caches it as a Type. Typed accessors check that tag before calling the matching native
 * getter, and getValue, equals and hashCode build on those accessors, so equality is by boxed Java
 * value, not by native reference.
 */
package com.valvavan.fw;

import com.valvavan.util.NativePeer;
import com.valvavan.util.Preconditions;

import valvavan.core.AbstractId;
import valvavan.core.Func1;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.hapi.ContentHash;
import valvavan.views.ViewId;

public final class Variant
{
    /**
     * Only read by checkType in this class; while false, typed accessors call the native getter
     * whatever the tag says. asInt does its own switch and ignores it.
     */
    private static boolean typeChecksEnabled = true;

    private static final String TAG = "Variant";

    /**
     * Ordinals are exchanged with native code in both directions (createId receives one, getType
     * returns one), so constants must stay in this order; inserting or reordering one remaps every
     * tag.
     */
    public enum Type
    {
        NONE, BOOLEAN, INT, LONG, DOUBLE, STRING, FW_OBJECT, BINARY, MAP_STRING, MAP_INT64, VECTOR,
        DOCUMENT_ID, REVISION_ID, BRANCH_ID, VIEW_ID, USER_ID, COMMENT_ID, CLIENT_CONTENT_HASH;

        /**
         * Cached because values() returns a new array on each call, and the constructor indexes it
         * for every Variant.
         */
        private static final Type[] TYPES = Type.values();
    }

    /**
     * Adapter for APIs taking a Func1 converter, such as VectorListOfVariants.fromCollection.
     */
    public static final Func1<DocumentId, Variant> DOCUMENT_ID_TO_VARIANT = new Func1<DocumentId, Variant>()
    {
        @Override
        public Variant apply(final DocumentId value)
        {
            return fromDocumentId(value);
        }
    };

    private final NativePeer peer;
    private final Type type;

    private Variant(final long nativeReference)
    {
        // Creating the peer first registers this Variant with the NativePeerManager and rejects a
        // zero reference before any native call reads it.
        this.peer = new CppNativePeer(nativeReference, this);

        final int typeOrdinal = getType(getReference());

        // A tag outside the enum's range throws ArrayIndexOutOfBoundsException here.
        this.type = Type.TYPES[typeOrdinal];
    }

    public static Variant fromReference(final long nativeReference)
    {
        // Zero maps to null so native lookups that return zero need no wrapper; any other value is
        // adopted and registered.
        return nativeReference != 0 ? new Variant(nativeReference) : null;
    }

    public static Variant fromInt(final int value)
    {
        return new Variant(createInt32(value));
    }

    public static Variant fromLong(final long value)
    {
        return new Variant(createInt64(value));
    }

    public static Variant fromBool(final boolean value)
    {
        return new Variant(createBool(value));
    }

    public static Variant fromDouble(final double value)
    {
        return new Variant(createDouble(value));
    }

    public static Variant fromString(final String value)
    {
        Preconditions.checkNotNull(value, "value");

        return new Variant(createString(value));
    }

    public static Variant fromBytes(final byte[] value)
    {
        Preconditions.checkNotNull(value, "value");

        return new Variant(createByteArray(value));
    }

    public static Variant fromObject(final Object value)
    {
        Preconditions.checkNotNull(value, "value");

        Variant result;

        // The first matching branch wins; types not listed, such as Short or Float, are rejected
        // instead of widened.
        if(value instanceof String)
        {
            result = fromString((String)value);
        }
        else if(value instanceof AbstractId)
        {
            result = fromId((AbstractId)value);
        }
        else if(value instanceof Integer)
        {
            result = fromInt((Integer)value);
        }
        else if(value instanceof Long)
        {
            result = fromLong((Long)value);
        }
        else if(value instanceof Boolean)
        {
            result = fromBool((Boolean)value);
        }
        else if(value instanceof Double)
        {
            result = fromDouble((Double)value);
        }
        else if (value instanceof ContentHash) {
            result = fromContentHash((ContentHash)value);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported value type: " + value.getClass() + ", value:" + value);
        }

        return result;
    }

    public static Variant fromId(final AbstractId id)
    {
        Preconditions.checkNotNull(id, "id");

        Variant result;

        // Each ID kind is stored with its own tag, so it reads back only through the matching
        // accessor.
        if(id instanceof ViewId)
        {
            result = fromViewId((ViewId)id);
        }
        else if(id instanceof DocumentId)
        {
            result = fromDocumentId((DocumentId)id);
        }
        else if(id instanceof RevisionId)
        {
            result = fromRevisionId((RevisionId)id);
        }
        else if(id instanceof BranchId)
        {
            result = fromBranchId((BranchId)id);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported id ckass in variant:" + id.getClass());
        }

        return result;
    }

    public static Variant fromViewId(final ViewId viewId)
    {
        Preconditions.checkNotNull(viewId, "id");

        return new Variant(createId(viewId.getBytes(true), Type.VIEW_ID.ordinal()));
    }

    public static Variant fromDocumentId(final DocumentId documentId)
    {
        Preconditions.checkNotNull(documentId, "id");

        return new Variant(createId(documentId.getBytes(true), Type.DOCUMENT_ID.ordinal()));
    }

    public static Variant fromRevisionId(final RevisionId revisionId)
    {
        Preconditions.checkNotNull(revisionId, "id");

        return new Variant(createId(revisionId.getBytes(true), Type.REVISION_ID.ordinal()));
    }

    public static Variant fromBranchId(final BranchId branchId)
    {
        Preconditions.checkNotNull(branchId, "id");

        return new Variant(createId(branchId.getBytes(true), Type.BRANCH_ID.ordinal()));
    }

    public static Variant fromContentHash(final ContentHash contentHash) {
        Preconditions.checkNotNull(contentHash, "contentHash");
        // The hash crosses the boundary as its hex string; asContentHash parses that string back.
        return new Variant(createClientContentHash(contentHash.getAsHexString()));
    }

    public Type getType()
    {
        return this.type;
    }

    public boolean asBoolean()
    {
        this.checkType(Type.BOOLEAN);

        return getBool(getReference());
    }

    public int asInt()
    {
        final Type type = this.getType();
        int result;

        // LONG is accepted too and narrowed by keeping the low 32 bits: 4294967297L (2^32 + 1)
        // yields 1.
        switch(type)
        {
        case INT:
            result = getInt32(getReference());
            break;

        case LONG:
            result = (int)getInt64(getReference());
            break;

        default:
            throw new IllegalStateException("cannot get int for type: " + type.name());
        }

        return result;
    }

    public long asLong()
    {
        this.checkType(Type.LONG);

        return getInt64(getReference());
    }

    public double asDouble()
    {
        this.checkType(Type.DOUBLE);

        return getDouble(getReference());
    }

    public String asString()
    {
        this.checkType(Type.STRING);

        return getString(getReference());
    }

    public <T> T asClass(final Class<T> cls)
    {
        // Always throws; no variant type is mapped to an arbitrary class.
        throw new UnsupportedOperationException();
    }

    public ViewId asViewId()
    {
        this.checkType(Type.VIEW_ID);

        final byte[] result = getId(getReference(), Type.VIEW_ID.ordinal());

        return ViewId.fromBytes(result, false);
    }

    public DocumentId asDocumentId()
    {
        this.checkType(Type.DOCUMENT_ID);

        final byte[] result = getId(getReference(), Type.DOCUMENT_ID.ordinal());

        return DocumentId.fromBytes(result, false);
    }

    public RevisionId asRevisionId()
    {
        this.checkType(Type.REVISION_ID);

        final byte[] result = getId(getReference(), Type.REVISION_ID.ordinal());

        return RevisionId.fromBytes(result, false);
    }

    public BranchId asBranchId()
    {
        this.checkType(Type.BRANCH_ID);

        final byte[] result = getId(getReference(), Type.BRANCH_ID.ordinal());

        return BranchId.fromBytes(result, false);
    }

    public ContentHash asContentHash() {
        this.checkType(Type.CLIENT_CONTENT_HASH);
        final String result = getClientContentHash(getReference());
        return ContentHash.fromHexString(result);
    }

    public Object getValue()
    {
        Object result;
        final Type type = this.getType();

        // Types with no case here (NONE, FW_OBJECT, BINARY, the two maps, VECTOR, USER_ID,
        // COMMENT_ID) yield null.
        switch(type)
        {
        case INT:
            result = asInt();
            break;

        case LONG:
            result = asLong();
            break;

        case BOOLEAN:
            result = asBoolean();
            break;

        case DOUBLE:
            result = asDouble();
            break;

        case STRING:
            result = asString();
            break;

        case DOCUMENT_ID:
            result = asDocumentId();
            break;

        case REVISION_ID:
            result = asRevisionId();
            break;

        case BRANCH_ID:
            result = asBranchId();
            break;

        case VIEW_ID:
            result = asViewId();
            break;

        case CLIENT_CONTENT_HASH:
            result = asContentHash();
            break;

        default:
            result = null;
            break;
        }

        return result;
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean result;

        if(this == obj)
        {
            result = true;
        }
        else if(obj instanceof Variant)
        {
            final Variant other = (Variant)obj;

            final Object value = getValue();
            final Object otherValue = other.getValue();

            // Compares boxed values, so INT 5 and LONG 5 differ because Integer never equals Long,
            // while two variants whose types getValue maps to null both land here and compare
            // equal.
            if(value == otherValue)
            {
                result = true;
            }
            else if(value != null)
            {
                result = value.equals(otherValue);
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        final Object value = getValue();

        // Matches equals: the hash is the boxed value's, and 0 for types getValue does not map.
        return value != null ? value.hashCode() : 0;
    }

    /**
     * Guards each typed accessor so a tag mismatch fails in Java with both type names, before
     * native code reads the value.
     */
    private void checkType(final Type expectedType)
    {
        if(typeChecksEnabled)
        {
            final Type variantType = this.getType();

            if(variantType != expectedType)
            {
                throw new IllegalStateException("Expected type: " + expectedType + ", variantType:" + variantType);
            }
        }
    }

    @Override
    public String toString()
    {
        // Shows the peer's native description; Variant adds no type name.
        return this.peer.describe();
    }

    public long getReference()
    {
        // The native address other native calls expect, for example when a list or map stores this
        // value.
        return this.peer.getPointer();
    }


    private static native long createBool(boolean value);

    private static native long createByteArray(byte[] value);

    private static native long createClientContentHash(String value);

    private static native long createDouble(double value);

    private static native long createId(byte[] value, int type);

    private static native long createInt32(int value);

    private static native long createInt64(long value);

    private static native long createString(String value);

    private static native boolean getBool(long nativeReference);

    static native String getClientContentHash(long nativeReference);
    private static native double getDouble(long nativeReference);

    private static native byte[] getId(long nativeReference, int type);

    private static native int getInt32(long nativeReference);

    private static native long getInt64(long nativeReference);

    @SuppressWarnings("unused")
    private static native long getObjectReference(long nativeReference);

    private static native String getString(long nativeReference);

    private static native int getType(long nativeReference);

}
