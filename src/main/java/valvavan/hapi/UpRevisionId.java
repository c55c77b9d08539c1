/*
 * Wraps a native revision identifier and converts it to and from the model RevisionId. The static
 * block registers with logTag a converter that rebuilds a wrapper from a native reference and
 * returns the reference of an existing one. Both conversions go through the string form:
 * fromRevisionId passes id.asString() to createFromString, and toRevisionId parses getAsString().
 */
package valvavan.hapi;

import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import valvavan.model.RevisionId;
import valvavan.core.Id;

/**
 * Identifies a revision of a resource. Wraps a native revision identifier.
 */
public final class UpRevisionId extends UpId
{
    static
    {
        logTag.getInstance().register(UpRevisionId.class,
            new startX<UpRevisionId>()
        {
            @Override
            public UpRevisionId createObjectFromReference(long nativeReference)
            {
                return new UpRevisionId(nativeReference);
            }

            @Override
            public long getReferenceFromObject(UpRevisionId nativeRuntime)
            {
                return nativeRuntime.getNativeReference();
            }
        });
    }

    UpRevisionId(long nativeReference)
    {
        super(nativeReference);
    }

    /**************************************************************************
     * Creates instance of UpRevisionID from string.
     * 
     * @param stringID
     *            string form of the revision id, cannot be <code>null</code>
     *            
     * @return created UpRevisionId
     **************************************************************************/
    public static UpRevisionId createFromString(String stringID)
    {
        if (stringID == null)
        {
            throw new IllegalArgumentException("stringID cannot be null");
        }
        long nativeReference = createFromStringNative(stringID);
        return new UpRevisionId(nativeReference);
    }

    public static UpRevisionId fromRevisionId(RevisionId id)
    {
        // A null id fails here with NullPointerException, not with the IllegalArgumentException
        // that createFromString throws.
        return UpRevisionId.createFromString(id.asString());
    }

    public RevisionId toRevisionId(){
        return RevisionId.fromString(getAsString());
    }

    @Override
    public Id toId()
    {
        // Callers that hold only an UpId still get the RevisionId model type.
        return toRevisionId();
    }

    private static native long createFromStringNative(String stringID);
}
