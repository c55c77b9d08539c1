package valvavan.hapi.queries;

import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import valvavan.hapi.UpUserId;

/**
 * Represents a response to a request by a client for View Users. Supported request attributes are:
 * <ul>
 * <li>{@link MetadataKey#USER_ID}</li>
 * </ul>
 *
 * <p>
 *     Public API
 * </p>
 */
public final class UserQueryResult extends QueryResult<UpUserId> {

    UserQueryResult(long nativePeerReference) {
        super(nativePeerReference);
    }

    /**
     * Retrieves the UpUserId attribute of the user that this result record represents.
     *
     * @return the user ID that identifies this user
     */
    public UpUserId getUserId() {
        // The native id comes back as a long and is rebuilt through its decimal string, e.g. 42
        // becomes "42".
        return UpUserId.createFromString(String.valueOf(getUserId(getNativePeerReference())));
    }

    private native long getUserId(long nativeReference);

    // Registers the factory that maps native references to this class
    static {
        // Without this registration, native references could not be turned into this class.
        logTag.getInstance().registerNativeObjectClass(
                UserQueryResult.class,
                new startX<UserQueryResult>() {
                    @Override
                    public UserQueryResult createObjectFromReference(long l) {
                        return new UserQueryResult(l);
                    }

                    @Override
                    public long getReferenceFromObject(UserQueryResult queryResult) {
                        return queryResult.getNativePeerReference();
                    }
                });
    }

}
