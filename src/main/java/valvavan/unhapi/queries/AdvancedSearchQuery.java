package valvavan.unhapi.queries;

import com.valvavan.unhapi.network.UpRequest;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

/**
 * Class serves as a container to make a query to an UpFs instance. Queries can be built using
 * a builder pattern. Each query can have one or more sub-queries. Each sub-query is identified
 * using an application specified simple, string identifier(id). The sub-query's result is returned
 * with the same id. These builders are not thread-safe.
 */
public class AdvancedSearchQuery {

    /** The attribute keys included in the query by default. */
    private static final MetadataKey[] DEFAULT_ATTRIBUTES = new MetadataKey[] {
            MetadataKey.FILENAME,
            MetadataKey.TYPE_CATEGORY,
            MetadataKey.UI_CATEGORY,
            MetadataKey.DOCUMENT_SIZE,
            MetadataKey.DISPLAY_WIDTH,
            MetadataKey.DISPLAY_HEIGHT,
            MetadataKey.DATE_CREATED,
            MetadataKey.CONTENT_TYPE };

    /**
     * The list of sub-queries that comprise this query.
     */
    private final List<SubQueryBuilder> subQueries = new ArrayList<SubQueryBuilder>();

    /**
     * Private; queries start from newQuery.
     */
    private AdvancedSearchQuery() {
    }

    /**
     * Construct a new AdvancedSearchQuery instance.
     */
    public static AdvancedSearchQuery newQuery() {
        return new AdvancedSearchQuery();
    }

    /**
     * Create a new SubQueryBuilder which is part of this AdvancedSearchQuery.
     * The queryId must be unique within an AdvancedSearchQuery. The sub-query will
     * be run under the context of the specified view.
     */
    public SubQueryBuilder subQueryInView(String queryId, ViewId viewId) {
        Preconditions.checkNotNull(queryId);
        Preconditions.checkNotNull(viewId);
        // The builder is not part of this query until addToQuery is called on it.
        return new SubQueryBuilder(queryId, viewId);
    }

    /**
     * Create a new SubQueryBuilder which is part of this AdvancedSearchQuery.
     * The queryId must be unique within an AdvancedSearchQuery
     */
    public SubQueryBuilder subQuery(String queryId) {
        Preconditions.checkNotNull(queryId);
        // A null view means no view_id is sent, so the sub-query runs ad hoc for the current root.
        return new SubQueryBuilder(queryId, null);
    }

    /**
     * Create an UpRequest representing this AdvancedSearchQuery.
     *
     * @param upFs The UpFs object used to send the request to the server
     * @return An UpRequest object representing this query.
     */
    private UpRequest toRequest(UpFs upFs) {
        // Builds one JSON object keyed by queryId, with one entry per sub-query in the order they
        // were added.
        try {
            final JSONObject jsonRequest = new JSONObject();
            for (SubQueryBuilder sqb : subQueries) {
                final JSONObject jsonSubquery = new JSONObject();
                if (sqb.viewId != null) {
                    jsonSubquery.put("view_id", sqb.viewId.getHexString());
                }
                // A limit of -1 (NO_AGGREGATION_LIMIT) leaves out the aggregation object. Any
                // value of 0 or more sends it.
                if (sqb.aggregationLimit >= 0) {
                    final JSONObject jsonGroupBy = new JSONObject();
                    jsonGroupBy.put("limit", Integer.valueOf(sqb.aggregationLimit));
                    // With a limit of 0 only the count is asked for, so aggregation attributes and
                    // sorts are not sent even if they were set.
                    if (sqb.aggregationLimit != 0) {
                        if (!sqb.aggregationAttributes.isEmpty()) {
                            final JSONArray jsonGroupByAttributes = new JSONArray();
                            for (MetadataKey key : sqb.aggregationAttributes) {
                                jsonGroupByAttributes.put(key.getValue());
                            }
                            jsonGroupBy.put("attributes", jsonGroupByAttributes);
                        }
                        if (!sqb.aggregationSorts.isEmpty()) {
                            final JSONArray jsonGroupBySorts = new JSONArray();
                            for (UpFs.SortItem sort : sqb.aggregationSorts) {
                                final JSONObject jsonSort = new JSONObject();
                                jsonSort.put("attribute", Integer.valueOf(sort.key.getValue()));
                                jsonSort.put("ascending", Boolean.valueOf(sort.ascending));
                                jsonGroupBySorts.put(jsonSort);
                            }
                            jsonGroupBy.put("sorts", jsonGroupBySorts);
                        }
                    }
                    jsonSubquery.put("aggregation", jsonGroupBy);
                }
                // The limit is always sent: 0 by default (count only), or -1 after unlimited.
                jsonSubquery.put("limit", sqb.limit);
                if (!sqb.predicates.isEmpty()) {
                    final JSONArray jsonPredicates = new JSONArray();
                    for (PredicateItem predicate : sqb.predicates) {
                        final JSONObject jsonPredicate = new JSONObject();
                        jsonPredicate.put("attribute", predicate.attribute.getValue());
                        jsonPredicate.put("operator", predicate.operator.getValue());
                        Object value = predicate.value;
                        // Any Collection becomes a JSON array in iteration order, such as the list
                        // of hex hashes for IN_LIST. Other values are put as they are.
                        if (value instanceof Collection<?>) {
                            final JSONArray jsonValueArray = new JSONArray();
                            for (Object item : (Collection<?>) value) {
                                jsonValueArray.put(item);
                            }
                            value = jsonValueArray;
                        }
                        // org.json drops the key when the value is null, so an EXISTS predicate
                        // built with a null value has no "value" entry.
                        jsonPredicate.put("value", value);
                        jsonPredicates.put(jsonPredicate);
                    }
                    jsonSubquery.put("predicates", jsonPredicates);
                }
                if (!sqb.attributes.isEmpty()) {
                    final JSONArray jsonAttributes = new JSONArray();
                    for (MetadataKey attribute : sqb.attributes) {
                        jsonAttributes.put(attribute.getValue());
                    }
                    jsonSubquery.put("attributes", jsonAttributes);
                }
                if (!sqb.sorts.isEmpty()) {
                    final JSONArray jsonSorts = new JSONArray();
                    for (UpFs.SortItem sort : sqb.sorts) {
                        final JSONObject jsonSort = new JSONObject();
                        jsonSort.put("attribute", Integer.valueOf(sort.key.getValue()));
                        jsonSort.put("ascending", Boolean.valueOf(sort.ascending));
                        jsonSorts.put(jsonSort);
                    }
                    jsonSubquery.put("sorts", jsonSorts);
                }
                // Sub-queries that share a queryId overwrite each other here, since put replaces
                // the entry; only the last one added is sent.
                jsonRequest.put(sqb.queryId, jsonSubquery);
            }
            // The request body is the JSON text indented by 2 spaces.
            return upFs.queryRequest(jsonRequest.toString(2));
        }
        catch (JSONException e) {
            // JSONException is checked, so it is wrapped unchecked here and execute declares only
            // IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Perform a synchronous query that will return a list of AdvancedSearchQueryResults
     * @param upFs The UpFs object to use to query the server
     * @return A list of AdvancedSearchQueryResults corresponding to the query, one for each
     * JSON line of the response.
     * @throws IOException if reading the response fails
     */
    public List<AdvancedSearchQueryResult> execute(UpFs upFs) throws IOException {
        Preconditions.checkNotNull(upFs, "upFs");

        // One result per JSON line, in the order read. getQueryId tells which sub-query a line
        // answers.
        final List<JSONObject> jsonResults = toRequest(upFs).readJsonLines();
        final List<AdvancedSearchQueryResult> results =
                new ArrayList<AdvancedSearchQueryResult>(jsonResults.size());

        for (JSONObject jsonResult : jsonResults) {
            results.add(new AdvancedSearchQueryResult(jsonResult));
        }
        return results;
    }

    /**
     * Class containing the definition of a sub-query within the parent query.
     */
    public class SubQueryBuilder {

        /**
         * Marks aggregation as off. toRequest sends the aggregation object only for limits of 0 or
         * more.
         */
        private static final int NO_AGGREGATION_LIMIT = -1;

        /**
         * Maximum number of objects to be returned for the sub-query.
         */
        private int limit = 0;
        /**
         * Optional(may be empty) list of attributes to include in the objects returned for
         * the sub-query.
         */
        private final List<MetadataKey> attributes = new ArrayList<MetadataKey>();

        /**
         * The list of predicates to filter out objects for the query.
         */
        private final List<PredicateItem> predicates = new ArrayList<PredicateItem>();

        /**
         * Optional(may be empty) list of sorts to sort the objects returned for the sub-query.
         */
        private final List<UpFs.SortItem> sorts = new ArrayList<UpFs.SortItem>();

        /** The list of attributes used as a key when aggregating results */
        private final List<MetadataKey> aggregationAttributes = new ArrayList<MetadataKey>();

        /** The list of sort conditions when aggregating results */
        private final List<UpFs.SortItem> aggregationSorts = new ArrayList<UpFs.SortItem>();

        /** The aggregation limit for the sub-query. If it is NO_AGGREGATION_LIMIT, aggregation is disabled. */
        private int aggregationLimit = NO_AGGREGATION_LIMIT;

        /**
         * The identifier for the sub-query.
         */
        private final String queryId;

        /** The view ID, or null to specify an ad-hoc query for the current root. */
        final private ViewId viewId;

        /**
         * Private; builders come from subQuery or subQueryInView. As an inner class, each builder
         * is tied to the query that created it, and addToQuery adds it there.
         */
        private SubQueryBuilder(String queryId, ViewId viewId) {
            this.queryId = queryId;
            this.viewId = viewId;
        }

        /**
         * Set the limit of objects to return for this sub-query.
         * @param limit The maximum number of objects to return. The value can be zero, in
         * which case, no objects will be returned, but count of objects meeting predicate
         * condition will be returned for this sub-query. When calling {@link #unlimited()},
         * the limit is disabled and all objects will be returned. The value must be positive
         * or zero.
         */
        public SubQueryBuilder setLimit(int limit) {
            // No range check is made; whatever int is given is sent as is.
            this.limit = limit;
            return this;
        }

        /**
         * Disable the limit for this sub-query and all objects will be returned for this sub-query.
         */
        public SubQueryBuilder unlimited() {
            // -1 is the value toRequest sends to mean no limit.
            return setLimit(-1);
        }

        /**
         * Add a predicate for this sub-query. All results returned for the sub-query
         * must meet all the conditions described by the predicates.
         * @param attribute The attribute which the predicate will target.
         * @param operator The PredicateOperator used to describe the condition.
         * @param value The value which will restrict the target attribute.
         * @return this
         */
        public SubQueryBuilder addPredicate(MetadataKey attribute, PredicateOperator operator,
                Object value) {
            // Predicates are kept in the order added and sent as one list, all of which must hold.
            final PredicateItem predicate = new PredicateItem(attribute, operator, value);
            this.predicates.add(predicate);
            return this;
        }

        /**
         * Specify attributes of interest for objects that meet all the predicate conditions
         * for this sub-query. The specified attribute keys are added to any existing ones.
         * @param attributes Attributes of interest.
         * @return this
         */
        public SubQueryBuilder addAttributes(MetadataKey... attributes) {
            if (attributes != null) {
                for (MetadataKey key : attributes) {
                    // Duplicate keys are kept and sent twice.
                    this.attributes.add(key);
                }
            }
            return this;
        }

        /**
         * Include the default attributes for this sub-query. The default attribute
         * keys are those in DEFAULT_ATTRIBUTES.
         */
        public SubQueryBuilder withDefaultAttributes() {
            return addAttributes(DEFAULT_ATTRIBUTES);
        }

        /**
         * Add a SortItem for this query with the provided MetadataKey and ascending value.
         * @param attributeKey The attribute to sort objects by.
         * @param ascending Specify whether to sort objects ascending or descending.
         * @return this
         */
        private SubQueryBuilder addSort(MetadataKey attributeKey, boolean ascending) {
            // Null is rejected when the sort is added, before toRequest runs.
            if (attributeKey == null) {
                throw new IllegalArgumentException("attributeKey cannot be null");
            }
            final UpFs.SortItem sort = new UpFs.SortItem(attributeKey, ascending, null);
            this.sorts.add(sort);
            return this;
        }

        /**
         * Add a SortItem that will sort ascending on the provided MetadataKey.
         * @param attributeKey The attribute to sort objects by.
         * @return this
         */
        public SubQueryBuilder addSortAscending(MetadataKey attributeKey) {
            return addSort(attributeKey, true);
        }

        /**
         * Add a SortItem that will sort descending on the provided MetadataKey.
         * @param attributeKey The attribute to sort objects by.
         * @return this
         */
        public SubQueryBuilder addSortDescending(MetadataKey attributeKey) {
            return addSort(attributeKey, false);
        }

        /** Add an aggregation attribute for this sub-query. The sub-query will aggregate
         * only within that attribute's value. If no such attribute was specified,
         * aggregation is performed for all values of initial aggregation limit. */
        public SubQueryBuilder addAggregationAttributes(MetadataKey... aggregationAttributes) {
            if (aggregationAttributes != null) {
                // Keys are appended. They are sent only while the aggregation limit is above 0.
                for (MetadataKey key : aggregationAttributes) {
                    this.aggregationAttributes.add(key);
                }
            }
            return this;
        }

        /**
         * Add a sort item to sort aggregates, ascending or descending
         * @param attributeKey The key to sort on
         * @param ascending true to sort ascending, otherwise descending
         * @return this
         */
        private SubQueryBuilder addAggregationSort(MetadataKey attributeKey, boolean ascending) {
            if (attributeKey == null) {
                throw new IllegalArgumentException("attributeKey cannot be null");
            }
            final UpFs.SortItem sort = new UpFs.SortItem(attributeKey, ascending, null);
            this.aggregationSorts.add(sort);
            return this;
        }

        /**
         * Add a sort item to sort aggregates, ascending
         * @param attributeKey The key to sort on
         * @return this
         */
        public SubQueryBuilder addAggregationSortAscending(MetadataKey attributeKey) {
            return addAggregationSort(attributeKey, true);
        }

        /**
         * Add a sort item to sort aggregates, descending
         * @param attributeKey The key to sort on
         * @return this
         */
        public SubQueryBuilder addAggregationSortDescending(MetadataKey attributeKey) {
            return addAggregationSort(attributeKey, false);
        }

        /**
         * Set the limit for aggregated objects to return for this sub-query.
         * @param limit The maximum number of objects to return. The value can be greater than zero
         * <h3>Note:</h3>Aggregation can be limited to "groups" of attribute values. When a list
         * of aggregation attributes is provided, the query will return "groups" of objects. That is,
         * a number of objects that all have the same value for the aggregation attributes specified.
         * For example, assume a sub-query is run on a certain view using the follow conditions:
         * <LI>A user's share of videos
         * <LI>Content category == Movie
         * <LI>aggregation attributes = [Genre, Rating]
         * Assume that the data among 10 objects contains the following values:
         * 10 total objects. 
         * Objects that are "Thriller": 5. Of those "Thrillers", 2 are "R", and 3 are "PG-13"
         * Objects that are "Comedy": 5. Of those "Comedys", 2 are "PG", and 3 are "PG-13"
         * <p>
         * If aggregationAttributes is empty, or is not set, then calling setAggregationLimit(3)
         * will return the first three objects matching the conditions, in whatever order they appear.
         * If the same query were run, aggregating on [Genre, Rating], then setAggregationLimit(3)
         * will return the first three "groups" of aggregates, where "first" means they have the
         * highest count. In this example, the results from running the above query will
         * return three objects, where the objects in the result set would be:
         * <p>
         * <pre>
         * type: Thriller, rating: R, count: 2
         * type: Thriller, rating: PG-13, count: 3
         * type: Comedy, rating PG-13, count: 3
         * </pre>
         * <p>
         * Calling setAggregationLimit(2) on the above query (while providing the same aggregation
         * attributes) will result in only two "groups" being returned
         * <pre>
         * type: Thriller, rating: R, count: 2
         * type: Thriller, rating: PG-13, count: 3
         * </pre>
         */
        public SubQueryBuilder setAggregationLimit(int limit) {
            // No check is made. Any negative value turns aggregation off, because toRequest sends
            // it only for limits of 0 or more. A value of 0 behaves like aggregateCountOnly.
            aggregationLimit = limit;
            return this;
        }

        /** Turn on aggregation, but don't return any values, just returned the count of values/objects that meet predicate */
        public SubQueryBuilder aggregateCountOnly() {
            // Any aggregation attributes or sorts already added are then left out of the request.
            aggregationLimit = 0;
            return this;
        }

        /**
         * Accept this SubQueryBuilder instance and add it to the AdvancedSearchQuery. The results
         * returned by the server will be specified by the original queryId.
         * @return the parent AdvancedSearchQuery
         */
        public AdvancedSearchQuery addToQuery() {
            // Calling this twice adds the same builder twice, and both are written under one
            // queryId.
            AdvancedSearchQuery.this.subQueries.add(this);
            return AdvancedSearchQuery.this;
        }
    }

    /**
     * Class to represent a "predicate" within a SubQueryBuilder.
     * A predicate is a constraint on a specific attribute of an object.
     */
    public static class PredicateItem {

        /**
         * The value is stored without copying, so a collection passed in can still change before
         * toRequest reads it.
         */
        public final MetadataKey attribute;
        public final PredicateOperator operator;
        public final Object value;

        /**
         * Constructor.
         * @param attribute The attribute to target with the predicate. Cannot be null.
         * @param operator The PredicateOperator used to describe the predicate. Cannot be null.
         * @param value The value of the predicate.
         */
        public PredicateItem(MetadataKey attribute, PredicateOperator operator, Object value) {
            if (attribute == null) {
                throw new IllegalArgumentException("attributeKey cannot be null");
            }
            if (operator == null) {
                throw new IllegalArgumentException("operator cannot be null");
            }
            this.attribute = attribute;
            this.operator = operator;
            // The value may be null, as with EXISTS, where no value is sent.
            this.value = value;
        }
    }

    /**
     * Enum representing the set of PredicateOperators supported in queries.
     */
    public enum PredicateOperator {

        /**
         * Each string is what the request carries as "operator". Renaming a constant leaves the
         * request unchanged, but changing its string changes what the server receives.
         */
        LESS_THEN("<"),
        LESS_THEN_OR_EQUAL("<="),
        EQUAL("="),
        NOT_EQUAL("!"),
        GREATER_THAN_OR_EQUAL(">="),
        GREATER_THAN(">"),
        FUZZY_EQUAL("~"),
        IN_LIST("^"),
        NOT_IN_LIST("!^"),
        EXISTS("X"),
        NOT_EXISTS("NX");

        private final String value;

        /**
         * Create a PredicateOperator
         * @param value The string value of the PredicateOperator.
         */
        private PredicateOperator(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
