/*
 * Wraps a long activity id through AbstractLongId; private constructors leave fromString and
 * fromLong as the only ways in, and getIdString renders the value in decimal.
 */
package valvavan.activityfeed;

import valvavan.core.AbstractLongId;

/**
 * Opaque type representing the unique identifier of an {@link Activity}.
 */
public final class ActivityId extends AbstractLongId
{
    public static ActivityId fromString(String idString) { return new ActivityId(idString); }
    public static ActivityId fromLong(long idLong) { return new ActivityId(idLong); }
    
    public String getIdString()
    {
        return Long.toString(getValue());
    }
    
    private ActivityId(long id)
    {
        super(id);
    }
    
    private ActivityId(String idString)
    {
        super(idString);
    }
}
