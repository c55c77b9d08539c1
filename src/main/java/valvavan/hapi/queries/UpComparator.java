package valvavan.hapi.queries;

/**
 * Type of comparison supported by the query interface.
 *
 * <p>
 *     Public API
 * </p>
 */
public enum UpComparator {
    /**
     * Native code receives ordinal(), so keep these constants in this order.
     */
    EQUAL_TO,
    NOT_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL_TO,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL_TO,
    FUZZY_EQUAL,
    MEMBER_OF_SET
}
