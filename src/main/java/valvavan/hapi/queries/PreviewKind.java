package valvavan.hapi.queries;

public enum PreviewKind
{
    /**
     * Every value after NONE is one distinct bit, so kinds combine into a single long: 5 means
     * THUMBNAIL plus VIDEO_TRANSCODE.
     */
    NONE(0),
    THUMBNAIL(1),
    MULTIPAGE(2),
    VIDEO_TRANSCODE(4),
    HTML(8),
    TEXT(16),
    PREVIEW_FRAME_TRANSCODE(32);

    private PreviewKind(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
    
    /**
     * Return true if flags matches the expected PreviewKind@param kind and false otherwise<br/>
     * If flags is 0 (NONE) only kind == NONE will return true
     *  
     * @param flags Acts as the bit mask.  
     * @param kind Specifies the previewkind flags to test.
     * @return true if the flags match the given kind.
     */
    public static final boolean matches(long flags, valvavan.hapi.queries.PreviewKind kind)
    {
        if (kind == NONE) {
            return flags == kind.getValue() ? true : false;
        }
        // With flags 5, THUMBNAIL and VIDEO_TRANSCODE match but MULTIPAGE does not.
        return (flags & kind.getValue()) > 0 ? true : false;
    }

    private final long value;
}
