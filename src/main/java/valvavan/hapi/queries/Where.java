package valvavan.hapi.queries;

import java.util.Date;

import valvavan.core.Id;
import valvavan.hapi.UpId;
import valvavan.query.AttributeQueryBuilder;

/**
 * Builder for {@link Query} objects.  A {@code Where} object is constructed with an attribute, and
 * subsequent {@code is-} methods build a query defining the behavior.  When the query is
 * constructed, a new {@code Query} object is returned, allowing additional logic to be added to the
 * query as needed.
 * <p>
 * Each {@code where} should be designed for the appropriate arguments.  For instance, if
 * {@link MetadataKey#DATE_CREATED} were used, the {@code is-Date} methods would apply.
 *
 * <p>
 *     Public API
 * </p>
 */
public final class Where<R extends QueryResult> extends AttributeQueryBuilder<Query<R>> {

    /**
     * The query that every filter built here is added to.
     */
    private final Query<R> query;

    Where(MetadataKey attribute, Query<R> query) {
        super(attribute);
        this.query = query;
    }

    @Override
    public Query<R> isFuzzyEqualTo(String value) {
        // A null value fails in UpPredicate.with with IllegalArgumentException, as in the other
        // String, UpId and Date methods.
        return buildQuery(UpComparator.FUZZY_EQUAL, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is equal to the provided
     * value.
     *
     * @param value the value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isEqualTo(String value) {
        return buildQuery(UpComparator.EQUAL_TO, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is equal to the provided
     * value.
     *
     * @param value the value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isEqualTo(long value) {
        return buildQuery(UpComparator.EQUAL_TO, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is equal to the provided
     * value.
     *
     * @param value the value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isEqualTo(UpId value) {
        return buildQuery(UpComparator.EQUAL_TO, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is equal to the provided
     * value.
     *
     * @param value the value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isEqualTo(Date value) {
        return buildQuery(UpComparator.EQUAL_TO, value);
    }

    /**
     * Not supported; always throws, since the filter is not implemented.
     *
     * This is stubbed so the API properly implements {@code AttributeQueryBuilder}.
     *
     * @param value the value for the filter
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    @Override
    public Query<R> isEqualTo(Id value) {
        // Id is not UpId. Only UpId values can be filtered by this builder.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is greater than the provided
     * value.
     *
     * @param value the threshold value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isGreaterThan(long value) {
        // Strict comparison: a record equal to value is not matched.
        return buildQuery(UpComparator.GREATER_THAN, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is greater than or equal to
     * the provided value.
     *
     * @param value the threshold value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isGreaterThanOrEqualTo(long value) {
        return buildQuery(UpComparator.GREATER_THAN_OR_EQUAL_TO, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is less than or equal to
     * the provided value.
     *
     * @param value the threshold value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isLessThanOrEqualTo(long value) {
        return buildQuery(UpComparator.LESS_THAN_OR_EQUAL_TO, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is less than the
     * provided value.
     *
     * @param value the threshold value for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isLessThan(long value) {
        return buildQuery(UpComparator.LESS_THAN, value);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is before the
     * provided date.
     *
     * @param date the date to use as a threshold for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isBefore(Date date) {
        // Strict comparison: a record dated exactly at date is not matched.
        return buildQuery(UpComparator.LESS_THAN, date);
    }

    /**
     * Returns a query matching those records where {@link #getAttribute()} is after the
     * provided date.
     *
     * @param date the date to use as a threshold for the filter
     * @return A query for results matching the filter
     */
    @Override
    public Query<R> isAfter(Date date) {
        // Strict comparison: a record dated exactly at date is not matched.
        return buildQuery(UpComparator.GREATER_THAN, date);
    }

    private Query<R> buildQuery(UpComparator comparator, String value) {
        // Combines the attribute given at construction with this comparator and value.
        return query.addingFilter(UpPredicate.with(getAttribute(), comparator, value));
    }

    private Query<R> buildQuery(UpComparator comparator, long value) {
        // A long cannot be null, and this UpPredicate.with overload checks neither attribute nor
        // comparator.
        return query.addingFilter(UpPredicate.with(getAttribute(), comparator, value));
    }

    private Query<R> buildQuery(UpComparator comparator, UpId value) {
        return query.addingFilter(UpPredicate.with(getAttribute(), comparator, value));
    }

    private Query<R> buildQuery(UpComparator comparator, Date value) {
        // Compared by the date's millisecond value, so time of day counts, not just the calendar
        // day.
        return query.addingFilter(UpPredicate.with(getAttribute(), comparator, value));
    }



}
