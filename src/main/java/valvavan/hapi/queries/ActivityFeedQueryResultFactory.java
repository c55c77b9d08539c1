/*
 * Converts between native handles and ActivityFeedQueryResult objects for the registration made in
 * that class's static initializer; the two methods are inverses, one wrapping a handle and the
 * other reading it back.
 */
package valvavan.hapi.queries;

import com.valvavan.util.ObjectReferenceFactory;

final class ActivityFeedQueryResultFactory implements ObjectReferenceFactory<ActivityFeedQueryResult>
{
    @Override
    public ActivityFeedQueryResult createObjectFromReference(final long handle)
    {
        return new ActivityFeedQueryResult(handle);
    }

    @Override
    public long getReferenceFromObject(final ActivityFeedQueryResult object)
    {
        return object.getNativePeerReference();
    }
}
