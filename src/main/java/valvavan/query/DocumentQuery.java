package valvavan.query;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.fw.Variant;
import com.valvavan.fw.collections.VectorListOfVariants;
import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.fw.query.DocumentQuerySubscription;
import com.valvavan.fw.query.DocumentQuerySubscriptionHandler;
import com.valvavan.util.Preconditions;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import valvavan.ValvavanSession;
import valvavan.core.AbstractId;
import valvavan.core.Func1;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

/**
 * An unmodifiable query returned by the {@link DocumentQuery.Builder}.
 */
public final class DocumentQuery extends AbstractQuery<DocumentQueryResult> {
    /**
     * The builder used to build {@link valvavan.query.DocumentQuery} objects.
     */
    public static final class Builder extends AbstractQueryBuilder {
        /** The native peer holding the data for the query. */
        private final CppNativePeer peer;

        /**
         * Constructs a new Builder which wraps the native pointer.
         *
         * @param ptr The native pointer
         */
        private Builder(final long ptr) {
            // Every factory hands a freshly created native builder pointer to this constructor.
            // The peer is the only holder of that pointer in this class, and all native calls
            // reach it through getNativeHandle.
            peer = new CppNativePeer(ptr, this);
        }

        /**
         * Creates a query builder for the view id.
         *
         * @param viewId The view id
         * @return The result
         */
        private static Builder fromViewId(final ViewId viewId) {
            // A null viewId throws NullPointerException here. The public forView checks for null
            // before calling this.
            final long ptr = nCreateFromViewId(viewId.getBytes(true));
            return new Builder(ptr);
        }

        /**
         * Creates a query builder for the given query.
         *
         * @param query The query
         * @return The result
         */
        private static Builder fromQuery(final DocumentQuery query) {
            // The query's own handle is only the source. nCreateFromQuery returns a separate
            // pointer, which the new builder wraps.
            return fromNativeQuery(query.getPeerHandle());
        }

        /**
         * Creates a new Builder for the given native C++ query.
         */
        public static Builder fromNativeQuery(final long queryPtr) {
            // queryPtr is passed to native code unchecked, so it must point to a live native
            // query.
            final long ptr = nCreateFromQuery(queryPtr);
            return new Builder(ptr);
        }

        /** Creates a query builder for the given view, document, and branch ids.
         *
         * @param viewId   the view id.
         * @param docId    the document id.
         * @param branchId the branch id.
         */
        private static Builder fromRevisionHistory(final ViewId viewId,
                                                   final DocumentId docId,
                                                   final BranchId branchId) {
            // None of the three ids is checked for null here or in builderForRevisionHistory. A
            // null id throws NullPointerException at getBytes.
            final long ptr = buildForRevisionHistory(viewId.getBytes(true),
                    docId.getBytes(true),
                    branchId.getBytes(true));
            return new Builder(ptr);
        }

        /**
         * Adds a simple predicate to the builder.
         */
        private void addPredicate(final MetadataKey key, final Comparator comparator,
                                  final Variant variant) {
            // All three checks run before the native call, so a null argument fails here with a
            // named message instead of reaching native code.
            Preconditions.checkNotNull(key, "key");
            Preconditions.checkNotNull(comparator, "comparator");
            Preconditions.checkNotNull(variant, "variant");
            nAddSimplePredicate(getNativeHandle(),
                    key.getValue(),
                    comparator.getValue(),
                    variant.getReference());
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param variant    The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key,
                                     final Comparator comparator,
                                     final Variant variant) {
            addPredicate(key, comparator, variant);
            return this;
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param value      The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key, final Comparator comparator,
                                     final String value) {
            // A null string is not rejected here. Whatever Variant.fromString returns is
            // null-checked in addPredicate.
            addPredicate(key, comparator, Variant.fromString(value));
            return this;
        }

        /**
         * Creates a WhereBuilder for the given metadata key. This can be used to specify an included
         * predicate given a selected metadata key.
         *
         * @param key The key
         * @return The where builder
         */
        public final WhereBuilder where(final MetadataKey key) {
            // The WhereBuilder keeps this builder, and its methods add predicates to it and return
            // it. A chain such as where(k).equalsLong(1).where(j) therefore keeps extending one
            // builder.
            return new WhereBuilder(key, this);
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param value      The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key, final Comparator comparator,
                                     final Date value) {
            // The date is checked here because getTime would otherwise throw before addPredicate
            // can report the null. The predicate compares epoch milliseconds as a long, so new
            // Date(1500) becomes 1500.
            Preconditions.checkNotNull(value, "value");
            addPredicate(key, comparator, Variant.fromLong(value.getTime()));
            return this;
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param value      The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key, final Comparator comparator,
                                     final long value) {
            addPredicate(key, comparator, Variant.fromLong(value));
            return this;
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param value      The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key, final Comparator comparator,
                                     final double value) {
            addPredicate(key, comparator, Variant.fromDouble(value));
            return this;
        }

        /**
         * Adds a simple predicate with the given key, comparator, and value to the list of matching
         * predicates in the builder.
         *
         * @param key        The key
         * @param comparator The comparator
         * @param id         The value
         * @return A handle to the builder
         */
        public Builder withPredicate(final MetadataKey key, final Comparator comparator,
                                     final AbstractId id) {
            // id is not checked here. Only the Variant built from it is checked in addPredicate.
            addPredicate(key, comparator, Variant.fromId(id));
            return this;
        }

        /**
         * Adds an attribute existence predicate with the given key to the list of matching predicates
         * for the builder. The document must have an attribute set at the given key for this predicate
         * to succeed.
         *
         * @param key The key
         * @return A handle to the builder
         */
        public Builder withAttribute(final MetadataKey key) {
            Preconditions.checkNotNull(key, "key");
            // true asks for documents that have the attribute. withoutAttribute passes false for
            // the inverse.
            nAddAttributeExistencePredicate(getNativeHandle(), key.getValue(), true);
            return this;
        }

        /**
         * Adds an inverted attribute existence predicate with the given key to the list of matching
         * predicates for the builder. The document must not have an attribute set at the given key for
         * this predicate to succeed.
         *
         * @param key The key
         * @return A handle to the builder
         */
        public Builder withoutAttribute(final MetadataKey key) {
            Preconditions.checkNotNull(key, "key");
            nAddAttributeExistencePredicate(getNativeHandle(), key.getValue(), false);
            return this;
        }

        /**
         * Sets an ordering for the query. An ordering causes the query results to be sorted in ascending
         * or descending order based on the provided {@link SortOrder} and {@link MetadataKey}.
         *
         * @param key       The metadata key to sort by
         * @param sortOrder The order to sort by
         * @return A handle to the builder
         */
        public Builder orderBy(final MetadataKey key, final SortOrder sortOrder) {
            Preconditions.checkNotNull(key, "key");
            Preconditions.checkNotNull(sortOrder, "sortOrder");
            // Each call passes one more ordering to the native builder. Earlier orderings are not
            // cleared by this method.
            nAddOrdering(getNativeHandle(), key.getValue(), sortOrder.getValue());
            return this;
        }

        /**
         * Tells the query to return results with the required keys.
         *
         * @param keys The keys to be returned by the query
         * @return A handle to the builder
         */
        public Builder requireAttributes(final MetadataKey... keys) {
            Preconditions.checkNotNull(keys, "keys");
            // Keys are sent as their int values in argument order. An empty array sends an empty
            // int array, and a null element throws NullPointerException inside the loop.
            final int[] ids = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                ids[i] = keys[i].getValue();
            }
            nRequireAttributes(getNativeHandle(), ids);
            return this;
        }

        /**
         * Request the default set of attributes used by the app.
         */
        public Builder withDefaultAttributes() {
            // The shared static array is passed directly as the varargs array. requireAttributes
            // only reads from it.
            return requireAttributes(DocumentQuery.defaultKeys);
        }

        /**
         * Requests audio attributes used by the app.
         */
        public Builder withAudioAttributes() {
            return requireAttributes(DocumentQuery.audioKeys);
        }

        /**
         * Requests the default, audio and location attributes used by the app.
         */
        public Builder withLocationAttributes() {
            // This makes three separate nRequireAttributes calls, so the location set also
            // includes the default and audio keys.
            return withDefaultAttributes().withAudioAttributes().requireAttributes(locationKeys);
        }

        /**
         * Tells the query to return results with the required keys.
         *
         * @param keys The keys to be returned by the query
         * @return A handle to the builder
         */
        public Builder requireAttributes(final List<MetadataKey> keys) {
            Preconditions.checkNotNull(keys, "keys");
            // Same conversion as the varargs form. Order follows the list, and a null element
            // throws NullPointerException.
            final int[] ids = new int[keys.size()];
            for (int i = 0; i < keys.size(); i++) {
                ids[i] = keys.get(i).getValue();
            }
            nRequireAttributes(getNativeHandle(), ids);
            return this;
        }

        /**
         * Adds a set membership predicate to the document query builder.
         *
         * @param key      The key (For example, KEY.CITY)
         * @param variants The collection of variants
         * @return A handle to the builder
         */
        public Builder withMembership(final MetadataKey key, final Collection<Variant> variants) {
            Preconditions.checkNotNull(key, "key");
            Preconditions.checkNotNull(variants, "variants");
            // The Java collection is converted to a native variant list before the call. An empty
            // collection yields an empty list.
            final VectorListOfVariants variantList = VectorListOfVariants.fromVariants(variants);
            nAddSetMembershipPredicate(getNativeHandle(), key.getValue(), variantList.getNativeReference());
            return this;
        }

        /**
         * Adds a set membership predicate to the document query builder.
         *
         * @param key        The key (For example, KEY.CITY)
         * @param items      The collection of variants
         * @param transducer The transducer used to build Variants from Items
         * @param <T>        The type of the Items being processed
         * @return A handle to the builder
         */
        public <T> Builder withMembership(final MetadataKey key, final Collection<T> items,
                                          final Func1<T, Variant> transducer) {
            Preconditions.checkNotNull(key, "key");
            Preconditions.checkNotNull(items, "variants");
            // transducer is not null-checked. It is applied to each item during the conversion.
            final VectorListOfVariants variantList =
                    VectorListOfVariants.fromCollection(items, transducer);
            nAddSetMembershipPredicate(getNativeHandle(), key.getValue(), variantList.getNativeReference());
            return this;
        }

        /**
         * Adds a set membership predicate matching the given document ids.
         *
         * @param docIds The collection of document ids
         * @return A handle to the builder
         */
        public Builder withDocIds(final Set<DocumentId> docIds) {
            Preconditions.checkNotNull(docIds, "docIds");
            // Document ids are matched through set membership on the DOC_ID key, each converted
            // with DOCUMENT_ID_TO_VARIANT.
            return withMembership(MetadataKey.DOC_ID, docIds, Variant.DOCUMENT_ID_TO_VARIANT);
        }

        /**
         * Duplicates a Builder.
         *
         * @return A new builder reflecting this instance
         */
        public Builder copy() {
            // The copy gets its own native pointer and peer. Predicates added afterwards go only
            // to the builder they are called on.
            return new Builder(nCreateFromBuilder(getNativeHandle()));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public DocumentQuery build(final ValvavanSession valvavan) {
            // The session is checked before native build, so a null session creates no native
            // query.
            Preconditions.checkNotNull(valvavan);
            return new DocumentQuery(build(getNativeHandle()), valvavan);
        }

        /**
         * Gets the handle to the native C++ instance of the builder.
         *
         * @return The pointer to the native instance
         */
        private long getNativeHandle() {
            return peer.getPointer();
        }

        // Native methods
        private static native long nCreateFromViewId(byte[] viewId);

        private static native long nCreateFromBuilder(long ptr);

        private static native long nCreateFromQuery(long query);

        private static native long buildForRevisionHistory(byte[] viewId,
                                                           byte[] docId,
                                                           byte[] branchId);

        private static native void nAddSimplePredicate(long ptr, int key, int comp, long variant);

        private static native void nAddAttributeExistencePredicate(long ptr, int key, boolean exists);

        private static native void nAddSetMembershipPredicate(long ptr, int key, long variantList);

        private static native void nAddOrdering(long ptr, int key, int comp);

        private static native void nRequireAttributes(long ptr, int[] keys);

        private static native long build(long ptr);
    }

    /**
     * A wrapper for building predicates without repeating the key.
     */
    public static class WhereBuilder extends AbstractWhereBuilder<Builder> {

        /**
         * Adds an equality predicate for the given string to the builder.
         *
         * @param value The value for the clause.
         * @return The builder.
         */
        public Builder equalsString(final String value) {
            // Every predicate method returns the parent Builder, not this WhereBuilder, so each
            // further predicate needs a new where(key).
            return builder.withPredicate(getKey(), Comparator.EQUAL, value);
        }

        public Builder equalsLong(final long value) {
            return builder.withPredicate(getKey(), Comparator.EQUAL, value);
        }

        public Builder equalsId(final AbstractId id) {
            return builder.withPredicate(getKey(), Comparator.EQUAL, id);
        }

        public Builder equalsDate(final Date date) {
            return builder.withPredicate(getKey(), Comparator.EQUAL, date);
        }

        public Builder greaterThan(final long value) {
            return builder.withPredicate(getKey(), Comparator.GREATER_THAN, value);
        }

        public Builder greaterOrEqual(final long value) {
            return builder.withPredicate(getKey(), Comparator.GREATER_THAN_OR_EQUAL, value);
        }

        public Builder greaterOrEqualDouble(final double value) {
            return builder.withPredicate(getKey(), Comparator.GREATER_THAN_OR_EQUAL, value);
        }

        public Builder lessOrEqual(final long value) {
            return builder.withPredicate(getKey(), Comparator.LESS_THAN_OR_EQUAL, value);
        }

        public Builder lessThan(final long value) {
            return builder.withPredicate(getKey(), Comparator.LESS_THAN, value);
        }

        public Builder lessThanDate(final Date date) {
            return builder.withPredicate(getKey(), Comparator.LESS_THAN, date);
        }

        public Builder greaterThanDate(final Date date) {
            return builder.withPredicate(getKey(), Comparator.GREATER_THAN, date);
        }

        /**
         * This is the builder every predicate is added to and returned from.
         */
        private final Builder builder;

        /**
         * Constructs a new WhereBuilder.
         *
         * @param key     The initial key
         * @param builder The builder passed to the constructor
         */
        private WhereBuilder(final MetadataKey key, final Builder builder) {
            super(key);
            this.builder = builder;
        }

        @Override
        public Builder predicateForDouble(final double value) {
            // The generic double predicate is greater-or-equal, not equality. For example, 2.0
            // matches 2.0 and 3.5.
            return greaterOrEqualDouble(value);
        }

        @Override
        public Builder predicateForLong(final long value) {
            return equalsLong(value);
        }

        @Override
        public Builder predicateForString(final String value) {
            // The generic string predicate is fuzzy. Exact string equality is
            // predicateForEqualsString.
            return fuzzyEquals(value);
        }

        @Override
        public Builder predicateForDate(final Date date) {
            return equalsDate(date);
        }

        @Override
        public Builder predicateForId(final AbstractId id) {
            return equalsId(id);
        }

        @Override
        public Builder predicateForGreaterThan(final long value) {
            return greaterThan(value);
        }

        @Override
        public Builder predicateForEqualsString(final String value) {
            return equalsString(value);
        }

        @Override
        public Builder predicateForLessThanDate(final Date date) {
            return lessThanDate(date);
        }

        @Override
        public Builder predicateForGreaterOrEqual(final long value) {
            return greaterOrEqual(value);
        }

        @Override
        public Builder predicateForGreaterThanDate(final Date date) {
            return greaterThanDate(date);
        }

        @Override
        public Builder predicateForLessOrEqual(final long value) {
            return lessOrEqual(value);
        }

        @Override
        public Builder predicateForLessThan(final long value) {
            return lessThan(value);
        }

        /**
         * Registers a fuzzy equal predicate with the specified value for the key.
         *
         * @param value The value for the predicate.
         * @return The builder.
         */
        public Builder fuzzyEquals(final String value) {
            return builder.withPredicate(getKey(), Comparator.FUZZY_EQUAL, value);
        }
    }

    /**
     * Builds predicates for a selected {@link MetadataKey}.
     */
    public abstract static class AbstractWhereBuilder<Q> {

        /**
         * The key is not checked for null. A null key fails in addPredicate when the first
         * predicate is added.
         */
        private final MetadataKey key;

        protected AbstractWhereBuilder(MetadataKey key) {
            this.key = key;
        }

        /** Returns a predicate for equality with the given id. */
        public abstract Q predicateForId(AbstractId id);

        /** Returns a predicate for fuzzy equality with the given string. */
        public abstract Q predicateForString(String value);

        /** Returns a predicate for equality with the given long. */
        public abstract Q predicateForLong(long value);

        /** Returns a predicate for equality with the given date. */
        public abstract Q predicateForDate(Date date);

        /** Returns a predicate for values greater than or equal to the given double. */
        public abstract Q predicateForDouble(double value);

        /** Returns a predicate for values greater than the given long. */
        public abstract Q predicateForGreaterThan(long value);

        /** Returns a predicate for equality with the given string. */
        public abstract Q predicateForEqualsString(String value);

        /** Returns a predicate for values less than the given date. */
        public abstract Q predicateForLessThanDate(Date date);

        /** Returns a predicate for values greater than or equal to the given long. */
        public abstract Q predicateForGreaterOrEqual(long value);

        /** Returns a predicate for values greater than the given date. */
        public abstract Q predicateForGreaterThanDate(Date date);

        /** Returns a predicate for values less than or equal to the given long. */
        public abstract Q predicateForLessOrEqual(long value);

        /** Returns a predicate for values less than the given long. */
        public abstract Q predicateForLessThan(long value);

        protected final MetadataKey getKey() {
            return key;
        }
    }

    /**
     * Gets a Builder for a query on the given view.
     *
     * @return A handle to the builder
     */
    public static DocumentQuery.Builder forView(final ViewId viewId) {
        // The id is checked here because Builder.fromViewId does not check it.
        Preconditions.checkNotNull(viewId, "viewId");
        return Builder.fromViewId(viewId);
    }

    /**
     * Creates a builder based on the given builder.
     *
     * @param builder The base query builder to copy.
     * @return the created query builder.
     */
    public static DocumentQuery.Builder copyBuilder(final DocumentQuery.Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        return builder.copy();
    }

    /**
     * Creates a builder for the given query.
     *
     * @param query The query
     * @return The result
     */
    public static DocumentQuery.Builder builderFromQuery(final DocumentQuery query) {
        Preconditions.checkNotNull(query, "query");
        return Builder.fromQuery(query);
    }

    /**
     * Creates a query from the given native pointer
     */
    public static DocumentQuery create(long ptr, ValvavanSession valvavan) {
        // Neither argument is checked. ptr must be a native query pointer, and it is wrapped as
        // is.
        return new DocumentQuery(ptr, valvavan);
    }

    /**
     * Creates a builder for getting revision history given a view, document, and branch.
     */
    public static DocumentQuery.Builder builderForRevisionHistory(final ViewId viewId,
                                                                  final DocumentId docId,
                                                                  final BranchId branchId) {
        // Unlike the other factories, this one does no null checks.
        return Builder.fromRevisionHistory(viewId, docId, branchId);
    }

    /*
     * The default metadata keys requested by a query.
     */
    private static final MetadataKey[] defaultKeys = {
            // Identifiers
            MetadataKey.DOCUMENT_OWNER_ID,
            MetadataKey.USER_ID,
            // File info
            MetadataKey.FILENAME,
            MetadataKey.CONTENT_TITLE,
            // UI and thumbnailing info
            MetadataKey.TYPE_CATEGORY,
            MetadataKey.UI_CATEGORY,
            MetadataKey.DOCUMENT_SIZE,
            MetadataKey.DISPLAY_WIDTH,
            MetadataKey.DISPLAY_HEIGHT,
            MetadataKey.THUMBNAIL_ASPECT_RATIO,
            // Date time info
            MetadataKey.DATE_CREATED,
            // Read info
            MetadataKey.CONTENT_TYPE,
            MetadataKey.TYPE_PAGE_COUNT,
            MetadataKey.SORT_DATE,
            // EXIF data
            MetadataKey.ORIENTATION_TIFF
    };

    /**
     * Requested by withAudioAttributes, and also by withLocationAttributes.
     */
    private static final MetadataKey[] audioKeys = {
            MetadataKey.AUDIO_ARTIST,
            MetadataKey.DURATION,
            MetadataKey.ALBUM,
            MetadataKey.AUDIO_TRACK_NUMBER,
            MetadataKey.SORT_ALBUM_ARTIST,
            MetadataKey.ALBUM_ARTIST
    };

    /**
     * Only withLocationAttributes uses these keys, after the default and audio sets.
     */
    private static final MetadataKey[] locationKeys = {
            MetadataKey.NATURAL_DATE,
            MetadataKey.ACQUISITION_MAKE,
            MetadataKey.ACQUISITION_MODEL,
            MetadataKey.CITY,
            MetadataKey.STATE,
            MetadataKey.COUNTRY
    };

    /**
     * Instantiates a new document query.
     *
     * @param handle  The native pointer to the C++ instance.
     * @param valvavan The session that the query runs in.
     */
    DocumentQuery(final long handle, final ValvavanSession valvavan) {
        super(handle, valvavan);
    }

    @Override
    protected AbstractSubscriptionHandler<DocumentQueryResult> createHandler() {
        // A new handler is returned on each call.
        return new DocumentQuerySubscriptionHandler();
    }

    @Override
    protected AbstractSubscription<DocumentQueryResult> createSubscription(AbstractSubscriptionHandler<DocumentQueryResult>
                                                              handler) {
        // The native subscription is created from the query, session and handler handles together,
        // so all three must be live at this point.
        final long subPtr = nCreateSubscription(getPeerHandle(), getSessionHandle(), handler.getNativeHandle());
        return new DocumentQuerySubscription(subPtr);
    }

    @Override
    public int compareResults(final DocumentQueryResult a, final DocumentQueryResult b) {
        // Both results must carry live native handles. The order is computed natively against this
        // query's handle.
        return nCompareResults(getPeerHandle(), a.getNativeHandle(), b.getNativeHandle());
    }

    private native static long nCreateSubscription(long handle,
                                                   long valvavan,
                                                   long subscriptionHandler);

    private native static int nCompareResults(long handle, long aPtr, long bPtr);
}
