/*
 * Converts between native handles and ClusterQueryResult objects for the registration made in that
 * class's static initializer; the two methods are inverses of each other.
 */
package valvavan.hapi.queries;

import com.valvavan.util.ObjectReferenceFactory;

final class ClusterQueryResultFactory implements ObjectReferenceFactory<ClusterQueryResult>
{
    @Override
    public ClusterQueryResult createObjectFromReference(final long handle)
    {
        return new ClusterQueryResult(handle);
    }

    @Override
    public long getReferenceFromObject(final ClusterQueryResult object)
    {
        return object.getNativePeerReference();
    }
}
