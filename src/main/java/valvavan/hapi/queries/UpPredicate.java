package valvavan.hapi.queries;

import com.valvavan.core.UpObjectSet;
import com.valvavan.hapi.UpIdReferenceConverter;
import com.valvavan.util.QueryRegistry;
import com.valvavan.util.UpRuntimeObjectNativePeer;
import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import java.util.Date;
import java.util.Set;

import valvavan.hapi.UpDocumentId;
import valvavan.hapi.UpId;

/**
 * A query predicate, defining a predicate that can be used to extract
 * {@link DocumentQueryResult} results.
 *
 * <p>
 *     Public API
 * </p>
 */
public class UpPredicate {

    /**
     * Owns the native predicate reference for the lifetime of this object.
     */
    private final UpRuntimeObjectNativePeer peer;

    /* package */ UpPredicate(long nativePeerReference) {
        peer = new UpRuntimeObjectNativePeer(nativePeerReference, this);
    }

    /**
     * Returns a query predicate for the specified attribute, comparison operation, and
     * String value.
     *
     * <code>attribute</code> compared using <code>comparator</code> with <code>value</code>
     *
     * @param attribute the metadata attribute
     * @param comparator a comparison enumeration
     * @param value the String value to compare
     *
     * @return a new query predicate
     *
     * @throws IllegalArgumentException if any parameter is null
     */
    public static UpPredicate with(MetadataKey attribute, UpComparator comparator, String value) {
        if (null == attribute) {
            throw new IllegalArgumentException("attribute cannot be null");
        }

        if (null == comparator) {
            throw new IllegalArgumentException("comparator cannot be null");
        }

        if (null == value) {
            throw new IllegalArgumentException("value cannot be null");
        }

        // The comparator is passed as its ordinal, so the declaration order of UpComparator is
        // part of the native contract.
        return QueryRegistry.getInstance().getObjectFromReference(UpPredicate.withString(attribute.getValue(), comparator.ordinal(), value), UpPredicate.class);
    }

    /**
     * Returns a query predicate for the specified attribute, comparison operation, and
     * long value.
     *
     * <code>attribute</code> compared using <code>comparator</code> with <code>value</code>
     *
     * @param attribute the metadata attribute
     * @param comparator a comparison enumeration
     * @param value the long value to compare
     *
     * @return a new query predicate
     */
    public static UpPredicate with(MetadataKey attribute, UpComparator comparator, long value) {
        // Unlike the other overloads this one checks nothing. A null attribute or comparator fails
        // with NullPointerException at getValue or ordinal.
        return QueryRegistry.getInstance().getObjectFromReference(UpPredicate.withNumber(attribute.getValue(), comparator.ordinal(), value), UpPredicate.class);
    }

    /**
     * Returns a query predicate for the specified attribute of type UpId, comparison operation,
     * and UpId value.
     *
     * <code>attribute</code> compared using <code>comparator</code> with <code>value</code>
     *
     * @param attribute the metadata attribute
     * @param comparator a comparison enumeration
     * @param value the UpId value to compare
     *
     * @return a new query predicate
     *
     * @throws IllegalArgumentException if any parameter is null
     */
    public static UpPredicate with(MetadataKey attribute, UpComparator comparator, UpId value) {
        if (null == attribute) {
            throw new IllegalArgumentException("attribute cannot be null");
        }

        if (null == comparator) {
            throw new IllegalArgumentException("comparator cannot be null");
        }

        if (null == value) {
            throw new IllegalArgumentException("value cannot be null");
        }

        // The UpId is turned into a native reference before the predicate is built.
        long referenceId = UpIdReferenceConverter.getInstance().getNativeReference(value);
        return QueryRegistry.getInstance().getObjectFromReference(UpPredicate.withUpId(attribute.getValue(), comparator.ordinal(), referenceId), UpPredicate.class);
    }

    /**
     * Returns a query predicate for the specified attribute, comparison operation,
     * and Date value.
     *
     * <code>attribute</code> compared using <code>comparator</code> with <code>value</code>
     *
     * @param attribute the metadata attribute
     * @param comparator a comparison enumeration
     * @param value the date value to compare
     *
     * @return a new query predicate
     *
     * @throws IllegalArgumentException if any parameter is null
     */
    public static UpPredicate with(MetadataKey attribute, UpComparator comparator, Date value) {
        if (null == attribute) {
            throw new IllegalArgumentException("attribute cannot be null");
        }

        if (null == comparator) {
            throw new IllegalArgumentException("comparator cannot be null");
        }

        if (null == value) {
            throw new IllegalArgumentException("value cannot be null");
        }

        // The date is passed as milliseconds since the epoch, e.g. new Date(0) gives 0.
        long predicate = UpPredicate.withDateNative(attribute.getValue(),
                comparator.ordinal(),
                value.getTime());

        return QueryRegistry.getInstance().getObjectFromReference(predicate, UpPredicate.class);
    }

    /**
     * Returns a query predicate matching documents whose id is included in the set
     *
     * @param ids THe set of IDs to query for
     *
     * @return a new query predicate
     *
     * @throws IllegalArgumentException if the set is null or empty
     */
    public static UpPredicate in(Set<UpDocumentId> ids) {
        // Empty sets are rejected as well as null, so callers must check before building an in
        // filter.
        if ((null == ids) || ids.isEmpty()) {
            throw new IllegalArgumentException("docIds cannot be null or empty");
        }

        // Copies the ids into an UpObjectSet so they can be passed as one native reference.
        UpObjectSet<UpDocumentId> idSet = new UpObjectSet<UpDocumentId>(UpDocumentId.class);
        idSet.addAll(ids);

        long predicate = UpPredicate.forDocIdInSetNative(idSet.getNativeReference());

        return QueryRegistry.getInstance().getObjectFromReference(predicate, UpPredicate.class);
    }

    final long getNativePeerReference() {
        return peer.getNativeReference();
    }

    private static native long withString(int attribute, int comparator, String value);

    private static native long withNumber(int attribute, int comparator, long value);

    private static native long withUpId(int attribute, int comparator, long referenceId);

    private static native long withDateNative(int attribute, int comparatorOrdinal, long valueTime);


    private static native long forDocIdInSetNative(long docIdSet);

    static {
        // Registers how native references map to instances of this class and back.
        logTag.getInstance().registerNativeObjectClass(UpPredicate.class,
                                  new startX<UpPredicate>() {
                                      @Override
                                      public UpPredicate createObjectFromReference(long nativePeerReference) {
                                          return new UpPredicate(nativePeerReference);
                                      }

                                      @Override
                                      public long getReferenceFromObject(UpPredicate queryResult) {
                                          return queryResult.getNativePeerReference();
                                      }
                                  });
    }

}
