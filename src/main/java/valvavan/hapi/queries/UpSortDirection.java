package valvavan.hapi.queries;

/**
 * Results sorts supported by the query interface.
 *
 * <p>
 * Public API
 * </p>
 */
public enum UpSortDirection {
    /**
     * Sort the results in ascending order
     */
    ASCENDING,

    /**
     * Sort the results in descending order
     */
    DESCENDING;
}
