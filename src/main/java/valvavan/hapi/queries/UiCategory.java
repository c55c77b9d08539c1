package valvavan.hapi.queries;

/**
 * <p>
 * The set of ui categories for user views. These are intended to describe the
 * more general name of a user view to which the file belongs.
 * Used to allow readable names of the types of collections to show in search results.
 * </p>
 */
public enum UiCategory
{
    /**
     * intValue does not follow declaration order (DOCUMENTS is 0, PHOTOS_AND_VIDEOS is 2), so
     * ordinal() and getIntValue() disagree.
     */
    PHOTOS_AND_VIDEOS("com.valvavan.ui.photovideo", 2),
    DOCUMENTS("com.valvavan.ui.document", 0),
    MUSIC("com.valvavan.ui.music", 1);


    private UiCategory(String value, int intValue)
    {
        this.value = value;
        this.intValue = intValue;
    }


    public static UiCategory fromString(String text)
    {
        for (UiCategory b : UiCategory.values())
        {
            if (b.value.equals(text))
            {
                return b;
            }
        }
        // Matching is exact and case-sensitive; unknown or null text throws instead of falling
        // back to a default.
        throw new IllegalArgumentException("Unknown UI Category: " + text);
    }

    public String getValue()
    {
        return value;
    }

    public int getIntValue()
    {
        return intValue;
    }

    private String value;
    private int intValue;
}
