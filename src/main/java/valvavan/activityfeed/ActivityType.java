/*
 * Native code reports activity types as ints that fromIndex maps by declaration order, so
 * constants must keep the native order.
 */
package valvavan.activityfeed;

/**
 * Type of an activity feed entry, indexed by its native ordinal.
 */
public enum ActivityType {
    UPLOAD,
    READ,
    SHARE,
    ADD_USER,
    ONBOARDING,
    ADD_DOCUMENT,
    RENAME_VIEW,
    PUBLISH_VIEW,
    COPY_DOCUMENT,
    REMOVE_USER_FROM_VIEW,
    DUPLICATE,
    EDIT,
    ADD_COMMENT,
    ADD_LINK,
    UNKNOWN;

    private static ActivityType types[] = ActivityType.values();

    /**
     * Index -1 or 15 (the array length) falls back to UNKNOWN.
     */
    static ActivityType fromIndex(int typeIdx) {
        if(typeIdx >= 0 && typeIdx < types.length) {
            return types[typeIdx];
        }
        else {
            return UNKNOWN;
        }
    }
}
