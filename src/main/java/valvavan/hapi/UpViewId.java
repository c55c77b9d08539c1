/*
 * Identifier for a view, backed by a native reference and convertible to and from the query
 * layer's QueryScope through its string form.
 */
package valvavan.hapi;

import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.NativeReferenceConverter;

import valvavan.core.Id;
import valvavan.query.QueryScope;

public final class UpViewId extends UpId {
    static {
        // Registers a converter so that the native object registry can wrap a raw reference as an
        // UpViewId and read the reference back out.
        NativeObjectRegistry.getInstance().register(UpViewId.class, new NativeReferenceConverter<UpViewId>() {
            @Override
            public UpViewId createObjectFromReference(long reference) {
                return new UpViewId(reference);
            }

            @Override
            public long getReferenceFromObject(UpViewId instance) {
                return instance.getNativeReference();
            }
        });
    }

    UpViewId(long reference) {
        super(reference);
    }

    public static UpViewId createFromString(String stringID) {
        if (stringID == null) {
            throw new IllegalArgumentException("stringID cannot be null");
        }
        long reference = createFromStringNative(stringID);
        // A zero reference is treated as a failed parse and rejected.
        if (reference == 0) {
            throw new IllegalArgumentException("invalid string ID: " + stringID);
        }
        return new UpViewId(reference);
    }

    public static UpViewId fromViewId(QueryScope id) {
        return UpViewId.createFromString(id.asString());
    }

    /**
     * Uses the same string form that fromViewId reads, so the two methods convert in opposite
     * directions.
     */
    public QueryScope toViewId() {
        return QueryScope.fromString(getAsString());
    }

    @Override
    public Id toId() {
        return toViewId();
    }

    private static native long createFromStringNative(String stringID);
}
