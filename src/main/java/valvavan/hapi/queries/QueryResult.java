package valvavan.hapi.queries;

import com.valvavan.core.UpArray;
import com.valvavan.util.QueryRegistry;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a single result from a {@link Query}.
 * <p>
 * {@link QueryResult} contains the information about a query result. It provides a mapping from
 * the {@link MetadataKey} attributes in the query response to their corresponding
 * values. {@link QueryResult} is a base class for classes like {@link DocumentQueryResult},
 * {@link ViewQueryResult} and {@link UserQueryResult} that define the model objects returned by a
 * specific {@link Query}.
 */
public abstract class QueryResult<T> {

    private final UpRuntimeObjectNativePeer peer;
    private Set<String> infoKeys;

    QueryResult(long nativePeerReference) {
        // The peer holds the native reference on behalf of this object.
        peer = new UpRuntimeObjectNativePeer(nativePeerReference, this);
    }

    /**
     * Returns the info keys of this result, loaded once and then cached.
     *
     * @return Set of keys
     */
    protected final Set<String> getInfoKeys() {
        // Loaded from native once, on the first call. Later calls return the same mutable set, so
        // keys added natively afterwards are not seen.
        if (infoKeys == null) {
            UpArray array =
                    UpArray.wrapPeer(getInfoKeys(getNativePeerReference()));
            infoKeys = new HashSet<String>(array);
        }
        return infoKeys;
    }

    /**
     * Returns the asset value for the specified key.
     *
     * @param key name of the desired asset value associated with this result
     * @return asset value, or null if no value was found
     * @throws IllegalArgumentException if key is null
     */
    protected final Object getInfoValue(String key) {
        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }
        return getInfoValueAsObject(key, Object.class, null);
    }


    /**
     * Returns the asset value for the specified key as a Java object of the given type.
     *
     * @param <V> boxed class of asset value.
     * @param key name of the desired asset value associated with this result
     * @param desiredObjectClass the class to return
     * @param defaultValue not used; a missing value yields null
     * @return asset value, or null if no value was found
     * @throws IllegalArgumentException if key or desiredObjectClass is null
     */
    protected final <V> V getInfoValueAsObject(String key, Class<V> desiredObjectClass, V defaultValue) {
        if (null == key) {
            throw new IllegalArgumentException("key cannot be null");
        }
        if (null == desiredObjectClass) {
            throw new IllegalArgumentException("desiredObjectClass cannot be null");
        }
        // A zero reference means the key has no value and yields null.
        long valueRef = getObjectInfoValue(getNativePeerReference(), key);
        // The registry turns the reference into an object of desiredObjectClass.
        return (valueRef != 0)
                ? QueryRegistry.getInstance().getObjectFromReference(valueRef, desiredObjectClass)
                : null;
    }

    final long getNativePeerReference() {
        return peer.getNativeReference();
    }

    private static native long getInfoKeys(long nativeReference);

    private static native long getObjectInfoValue(long nativeReference, String key);

}
