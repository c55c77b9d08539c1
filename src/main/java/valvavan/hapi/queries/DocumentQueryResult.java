/*
 * Reads the metadata of one document result from its native handle, keyed by MetadataKey tokens.
 * The typed getters call dedicated native readers that receive the default, the getAs variants
 * read through get and convert with Conversions, and getAsObject turns a returned handle into the
 * requested class via QueryRegistry. Map-style methods that would enumerate, count or change
 * entries throw. Identity comes from the document, revision and branch ids, which getUpDocument
 * combines into a cached DocumentLocation that equals and hashCode use.
 */
package valvavan.hapi.queries;

import com.valvavan.util.logTag;
import com.valvavan.util.QueryRegistry;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.DocumentMetadata;
import valvavan.document.RevisionId;
import valvavan.document.DocumentLocation;
import valvavan.core.Conversions;
import valvavan.hapi.UpBranchId;
import valvavan.hapi.UpDocumentId;
import valvavan.hapi.UpRevisionId;
import valvavan.hapi.UpViewId;
import valvavan.view.QueryScope;

/**
 * Query result for a single Valvavan document and its metadata
 */
public final class DocumentQueryResult extends QueryResult<DocumentLocation>
    implements DocumentMetadata
{
    /**
     * A string representation of no value
     */
    public static final String VALUE_NONE = "_none";

    /**
     * Built lazily by getUpDocument and stored only once all three ids were present.
     */
    private DocumentLocation upDocument;

    /**
     * Package-private, so instances come from DocumentQueryResultFactory wrapping a native handle.
     */
    DocumentQueryResult(final long handle)
    {
        super(handle);
    }

    public DocumentLocation getDocument()
    {
        // Resolves the document through its own native handle, not from the id metadata that
        // getUpDocument combines.
        return QueryRegistry.getInstance().toObject(getDocument(getNativePeerReference()), DocumentLocation.class);
    }

    public final Object get(final MetadataKey key)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        // Passes a null default, so a key with no value comes back as null.
        return getAsObject(key, Object.class, null);
    }

    @Override
    public <V> V getAsObject(
        final MetadataKey key,
        final Class<V> objectClass,
        final V defaultValue)
    {
        //  Validate parameters

        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (objectClass == null) {
            throw new IllegalArgumentException("desiredObjectClass cannot be null");
        }

        //
        //  Read the value
        //

        final V value;
        {
            // A 0 handle means the key has no value, and the default is returned unconverted; any
            // other handle is turned by QueryRegistry into an instance of objectClass.
            final long objectValue = getObjectValue(getNativePeerReference(), key.getValue());
            value = (objectValue != 0) ?
                QueryRegistry.getInstance().toObject(objectValue, objectClass) : defaultValue;
        }

        return value;
    }

    @Override
    public long getLong(
        final MetadataKey key,
        final long defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        // The default goes to the native reader, which produces the result itself.
        return getLongValue(getNativePeerReference(), key.getValue(), defaultValue);
    }

    public long getAsLong(MetadataKey key)
    {
        // Unlike getLong, this reads the value as an object, so the result depends on how
        // Conversions treats the stored object's type.
        return Conversions.asLong(get(key));
    }

    public long getAsLong(MetadataKey key, long defaultValue)
    {
        return Conversions.asLong(get(key), defaultValue);
    }

    @Override
    public int getInt(
        final MetadataKey key,
        final int defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        //
        //  Read the long value, and cast it
        //

        final int value;
        {
            // The int default is widened to long for the native call.
            final long longValue = getLongValue(getNativePeerReference(), key.getValue(), defaultValue);
            final int intValue = (int) longValue;
            // Values outside int range fall back to the default. For example, 3000000000 casts to
            // -1294967296, which differs from the long, so defaultValue is returned.
            value = (intValue == longValue) ? intValue : defaultValue;
        }

        return value;
    }

    public int getAsInt(MetadataKey key)
    {
        return Conversions.asInt(get(key));
    }

    public int getAsInt(MetadataKey key, int defaultValue)
    {
        return Conversions.asInt(get(key), defaultValue);
    }

    @Override
    public float getFloat(
        final MetadataKey key,
        final float defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        //
        //  Read the double value, and cast it
        //

        final float value;
        {
            final double doubleValue = getDoubleValue(getNativePeerReference(), key.getValue(), defaultValue);
            // The bounds are strict. Values beyond ±Float.MAX_VALUE such as 1e40, infinities,
            // exactly ±Float.MAX_VALUE, and NaN (which fails both comparisons) all return the
            // default rather than an infinite float.
            value = (doubleValue > - Float.MAX_VALUE && doubleValue < Float.MAX_VALUE) ?
                (float) doubleValue : defaultValue;
        }

        return value;
    }

    public float getAsFloat(MetadataKey key)
    {
        return Conversions.asFloat(get(key));
    }

    public float getAsFloat(MetadataKey key, float defaultValue)
    {
        return Conversions.asFloat(get(key), defaultValue);
    }

    @Override
    public double getDouble(
        final MetadataKey key,
        final double defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        return getDoubleValue(getNativePeerReference(), key.getValue(), defaultValue);
    }

    public double getAsDouble(MetadataKey key)
    {
        return Conversions.asDouble(get(key));
    }

    public double getAsDouble(MetadataKey key, double defaultValue)
    {
        return Conversions.asDouble(get(key), defaultValue);
    }

    @Override
    public String getString(
        final MetadataKey key,
        final String defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        return getStringValue(getNativePeerReference(), key.getValue(), defaultValue);
    }

    public String getAsString(MetadataKey key)
    {
        return Conversions.asString(get(key));
    }

    public String getAsString(MetadataKey key, String defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        final Object obj = get(key);
        // Only a stored String is returned; any other type, such as a number, gives defaultValue,
        // whereas the one-argument getAsString converts through Conversions.
        return (obj instanceof String) ? (String) obj : defaultValue;
    }

    @Override
    public boolean getBoolean(
        final MetadataKey key,
        final boolean defaultValue)
    {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }

        // The boolean default crosses as 1 or 0, and any non-zero native result counts as true.
        return getBooleanValue(getNativePeerReference(), key.getValue(), defaultValue ? 1 : 0) != 0;
    }

    public boolean getAsBoolean(MetadataKey key)
    {
        return Conversions.asBoolean(get(key));
    }

    public boolean getAsBoolean(MetadataKey key, boolean defaultValue)
    {
        return Conversions.asBoolean(get(key), defaultValue);
    }

    @Override
    public Date getDate(
        final MetadataKey key,
        final Date defaultValue)
    {
        // get rejects a null key, and a value of any type other than Date yields defaultValue.
        final Object obj = get(key);
        return (obj instanceof Date) ? (Date) obj : defaultValue;
    }

    @Override
    public DocumentId getDocumentId()
    {
        // An absent id gives null here, which getUpDocument treats as an incomplete location; the
        // revision, branch and view getters follow the same pattern.
        final UpDocumentId id = getAsObject(MetadataKey.DOC_ID, UpDocumentId.class, null);
        return (id != null) ? id.toDocumentId() : null;
    }

    @Override
    public RevisionId getRevisionId()
    {
        final UpRevisionId id = getAsObject(MetadataKey.REV_ID, UpRevisionId.class, null);
        return (id != null) ? id.toRevisionId() : null;
    }

    @Override
    public BranchId getBranchId()
    {
        final UpBranchId id = getAsObject(MetadataKey.BRANCH_ID, UpBranchId.class, null);
        return (id != null) ? id.toBranchId() : null;
    }

    @Override
    public QueryScope getViewId()
    {
        final UpViewId id = getAsObject(MetadataKey.VIEW_ID, UpViewId.class, null);
        return (id != null) ? id.toViewId() : null;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void clear()
    {
        // Metadata can only be read key by key. Every method here that clears, enumerates, counts,
        // searches values, puts or removes throws.
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Set<MetadataKey> keySet()
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Set<Entry<MetadataKey, Object>> entrySet()
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Collection<Object> values()
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Object put(
        final MetadataKey key,
        final Object value)
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void putAll(final Map<? extends MetadataKey, ?> map)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(final Object key)
    {
        // A null key or a key of another type gives null instead of an exception, and containsKey
        // relies on that.
        return (key instanceof MetadataKey) ? get((MetadataKey) key) : null;
    }

    @Override
    public boolean isEmpty()
    {
        // Always false, even when no key has a value, because emptiness is never computed.
        return false;
    }

    @Override
    public boolean containsKey(final Object key)
    {
        // True only when the key reads as a non-null value, so a value that reads as null counts
        // the same as an absent key.
        return get(key) != null;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public boolean containsValue(final Object value)
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public int size()
    {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public Object remove(final Object key)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public DocumentLocation getUpDocument()
    {
        // Ids are read again on each call until all three are present; while any is missing the
        // result is null and nothing is cached.
        if (upDocument == null) {
            final DocumentId documentId = getDocumentId();
            final RevisionId revisionId = getRevisionId();
            final BranchId branchId = getBranchId();
            if (documentId != null && revisionId != null && branchId != null) {
                upDocument = new DocumentLocation(documentId, revisionId, branchId);
            }
        }

        return upDocument;
    }

    @Override
    public int hashCode()
    {
        final DocumentLocation doc = getUpDocument();
        // The hash follows the location so that it agrees with equals; without a location it falls
        // back to the inherited hash.
        return (doc != null) ? doc.hashCode() : super.hashCode();
    }

    @Override
    public boolean equals(final Object o)
    {
        //
        //  Identity case
        //

        if (this == o) {
            return true;
        }

        //
        //  Handle this type
        //

        if (!(o instanceof DocumentQueryResult))
        {
            return false;
        }
        final DocumentQueryResult that = (DocumentQueryResult) o;

        //
        //  Compare sub-objects
        //

        final DocumentLocation doc = getUpDocument();
        // Results without a complete location equal only themselves, while two distinct handles
        // for the same document, revision and branch compare equal.
        return (doc != null) ? doc.equals(that.getUpDocument()) : false;
    }

    private static native long getDocument(
        final long handle);

    /**
     * attributeToken is the key's getValue(), and a return of 0 means the key has no value.
     */
    private static native long getObjectValue(
        final long handle,
        final int attributeToken);

    private static native long getLongValue(
        final long handle,
        final int attributeToken,
        final long defaultValue);

    private static native int getBooleanValue(
        final long handle,
        final int attributeToken,
        final int defaultValue);

    private static native double getDoubleValue(
        final long handle,
        final int attributeToken,
        final double defaultValue);

    private static native String getStringValue(
        final long handle,
        final int attributeToken,
        final String defaultValue);

    static
    {
        // Runs once at class initialization and pairs this class with the factory that builds it
        // from a handle.
        logTag.getInstance().register(DocumentQueryResult.class, new DocumentQueryResultFactory());
    }
}
