/*
 * Converts between native handles and DocumentQueryResult objects for the registration made in
 * that class's static initializer; the two methods are inverses of each other.
 */
package valvavan.hapi.queries;

import com.valvavan.util.ObjectReferenceFactory;

final class DocumentQueryResultFactory implements ObjectReferenceFactory<DocumentQueryResult>
{
    @Override
    public DocumentQueryResult createObjectFromReference(final long handle)
    {
        return new DocumentQueryResult(handle);
    }

    @Override
    public long getReferenceFromObject(final DocumentQueryResult object)
    {
        return object.getNativePeerReference();
    }
}
