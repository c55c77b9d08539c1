package valvavan.query;

import com.valvavan.fw.Variant;
import com.valvavan.util.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.DocumentResult;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;

/**
 * A query result that represents a single document.
 */
public final class DocumentQueryResult extends AbstractQueryResult implements DocumentResult {
    /**
     * Cached by getDocument. The cache stays null while any of the three ids is missing, so later
     * calls try again.
     */
    private UpDocument doc;

    public DocumentQueryResult(final long ptr) {
        super(ptr);
    }

    /**
     * Gets the typed value for the {@link MetadataKey} or the default value if no such value exists.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTyped(final MetadataKey key, final Class<T> valClazz, final T defaultVal) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(valClazz, "clazz");
        // A stored value of another type returns defaultVal rather than throwing a
        // ClassCastException.
        if (containsKey(key)) {
            @SuppressWarnings("ConstantConditions")
            Object obj = getVariant(key).getValue();
            if (valClazz.isInstance(obj)) {
                return (T) obj;
            }
        }

        return defaultVal;
    }

    /**
     * Gets a long with the provided {@link MetadataKey key} or the default value if no such value
     * exists.
     *
     * @param key The key
     * @param defaultVal The value to return if no value exists
     * @return The long or the default value if no value exists
     */
    @Override
    public long getLong(final MetadataKey key, final long defaultVal) {
        Preconditions.checkNotNull(key, "key");
        // An absent key returns defaultVal. A present value is converted by the Variant, not
        // checked here.
        return containsKey(key) ? getVariant(key).asLong() : defaultVal;
    }

    /**
     * Gets an int with the provided {@link MetadataKey key} or the default value if no such value
     * exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The int or the default value if no value exists
     */
    @Override
    public int getInt(final MetadataKey key, final int defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return containsKey(key) ? getVariant(key).asInt() : defaultVal;
    }

    /**
     * Gets an float with the provided {@link MetadataKey key} or the default value if no such value
     * exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The float or the default value if no value exists
     */
    @Override
    public float getFloat(final MetadataKey key, final float defaultVal) {
        // The float default is widened to double and narrowed back, so an absent key returns it
        // unchanged.
        return (float) getDouble(key, defaultVal);
    }

    /**
     * Gets an double with the provided {@link MetadataKey key} or the default value if no such value
     * exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The double or the default value if no value exists
     */
    @Override
    public double getDouble(final MetadataKey key, final double defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return containsKey(key) ? getVariant(key).asDouble() : defaultVal;
    }

    /**
     * Gets a boolean with the provided {@link MetadataKey key} or the default value if no such
     * value exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The boolean or the default value if no value exists
     */
    @Override
    public boolean getBoolean(final MetadataKey key, final boolean defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return containsKey(key) ? getVariant(key).asBoolean() : defaultVal;
    }

    /**
     * Gets a string with the provided {@link MetadataKey key} or the default value if no such
     * value exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The string or the default value if no value exists
     */
    @Override
    public String getString(final MetadataKey key, final String defaultVal) {
        Preconditions.checkNotNull(key, "key");
        return containsKey(key) ? getVariant(key).asString() : defaultVal;
    }

    /**
     * Gets a {@link java.util.Date} with the provided {@link MetadataKey key} or the default
     * value if no such value exists.
     *
     * @param key  The key
     * @param defaultVal The value to return if no value exists
     * @return The date or the default value if no value exists
     */
    @Override
    public Date getDate(final MetadataKey key, final Date defaultVal) {
        Preconditions.checkNotNull(key, "key");
        if (containsKey(key)) {
            // The stored long is divided by 1,000,000 before use as Date milliseconds. For
            // example, 1,500,000,000 becomes 1500 ms.
            long ms = nGetLongValue(getNativeHandle(), key.getValue());
            return new Date(ms / 1000000);
        }
        return defaultVal;
    }

    // Map methods

    @Override public void clear() {
        // This Map view is read-only. Every mutator throws, and so do the whole-map views.
        throw new UnsupportedOperationException();
    }

    /**
     * Non-MetadataKey keys, including null, report false instead of throwing.
     */
    @Override public boolean containsKey(Object key) {
        if (key instanceof MetadataKey) {
            return nHasKey(getNativeHandle(), ((MetadataKey) key).getValue());
        }
        return false;
    }

    @Override public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override public Set<Entry<MetadataKey, Object>> entrySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(Object key) {
        if (key instanceof MetadataKey) {
            // Object.class accepts any stored value, so get returns null only when the key is
            // absent or the key is not a MetadataKey.
            return getTyped((MetadataKey) key, Object.class, null);
        }
        return null;
    }

    /**
     * Always false, with no look at the native keys.
     */
    @Override public boolean isEmpty() {
        return false;
    }

    @Override public Set<MetadataKey> keySet() {
        throw new UnsupportedOperationException();
    }

    @Override public Object put(MetadataKey key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override public void putAll(Map<? extends MetadataKey, ? extends Object> map) {
        throw new UnsupportedOperationException();
    }

    @Override public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override public int size() {
        throw new UnsupportedOperationException();
    }

    @Override public Collection<Object> values() {
        throw new UnsupportedOperationException();
    }

    /* Implementation of AbstractQueryResult */

    @Override
    protected byte[] getViewIdCore(long ptr) {
        // The view id is read from this result's own VIEW_ID attribute.
        return nGetIdValue(getNativeHandle(), MetadataKey.VIEW_ID.getValue());
    }

    /* Implementation of DocumentResult */

    @Override
    public DocumentId getDocumentId() {
        final byte[] bytes = nGetIdValue(getNativeHandle(), MetadataKey.DOC_ID.getValue());
        // Returns null when the DOC_ID attribute is absent.
        return (bytes != null) ? DocumentId.fromBytes(bytes, false) : null;
    }

    @Override
    public RevisionId getRevisionId() {
        final byte[] bytes = nGetIdValue(getNativeHandle(), MetadataKey.REV_ID.getValue());
        return (bytes != null) ? RevisionId.fromBytes(bytes, false) : null;
    }

    @Override
    public BranchId getBranchId() {
        final byte[] bytes = nGetIdValue(getNativeHandle(), MetadataKey.BRANCH_ID.getValue());
        return (bytes != null) ? BranchId.fromBytes(bytes, false) : null;
    }

    @Override
    public UpDocument getDocument() {
        if (doc == null) {
            DocumentId docId = getDocumentId();
            RevisionId revId = getRevisionId();
            BranchId branchId = getBranchId();

            // A document is built only when all three ids are present. Otherwise the method
            // returns null.
            if (docId != null && revId != null && branchId != null) {
                doc = new UpDocument(docId, revId, branchId);
            }
        }
        return doc;
    }

    private Variant getVariant(final MetadataKey key) {
        return Variant.fromReference(nGetVariant(getNativeHandle(), key.getValue()));
    }

    // Native methods
    private static native boolean nHasKey(long query, int key);

    private static native int nGetIntValue(long query, int key);

    private static native long nGetLongValue(long query, int key);

    private static native double nGetDoubleValue(long query, int key);

    private static native boolean nGetBooleanValue(long query, int key);

    private static native String nGetStringValue(long query, int key);

    private static native byte[] nGetIdValue(long query, int key);

    private static native long nGetVariant(long query, int key);

    /**
     * @return A value used by hashable containers to store data consistently
     */
    @Override
    public int hashCode() {
        // This matches equals: results referring to equal documents hash alike. Without a
        // document, the inherited hashCode is used.
        UpDocument doc = getDocument();
        if (doc != null) {
            return doc.hashCode();
        }
        return super.hashCode();
    }

    /**
     * Two DocumentQueryResult instances are equal if they refer to the same {@link UpDocument}.
     *
     * @see #getDocument()
     * @see UpDocument#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DocumentQueryResult) {
            DocumentQueryResult other = (DocumentQueryResult) obj;
            UpDocument doc = getDocument();
            // A result without a complete document is equal only to itself, through the identity
            // check above.
            if (doc != null) {
                return doc.equals(other.getDocument());
            }
        }
        return false;
    }
}
