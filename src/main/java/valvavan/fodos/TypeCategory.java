package valvavan.fodos;

import com.valvavan.util.Preconditions;

import java.util.HashMap;
import java.util.Map;

import valvavan.FileCategory;

/**
 * <p>
 * The set of broad categories of user views. These are intended to describe the
 * features of a file that describe or suggest the type of user views to which
 * the file belongs. It is a coarser categorization than UTI string; for
 * example, though a JPEG file and a TIFF file have very different UTIs, they
 * both belong to the IMAGE category. This category represents user views for a
 * file. Since these are name suggestive of automatic collections a UI category
 * TypeCategory maps to, there is a ui layer readable string representing the
 * category.
 * </p>
 * <p>
 * TypeCategory has a string form that is based on, but is not identical to,
 * system-defined document type names. Unlike document type names, TypeCategory
 * values cannot map directly to file extensions. For example, the document type
 * name for JPEG images is "public.jpeg", reflecting the fact that though the
 * filename extension is "jpg", the corresponding document type has some
 * semantics associated with it, determined by MIME type "image/jpeg", by which
 * the filename extension is often interpreted and connected to the underlying
 * file.
 * </p>
 */
public enum TypeCategory {

	/**
	 * UTI strings must be unique, because fromUtiString keys its map by them; with a repeated
	 * string, the constant declared later would win.
	 */
	ARCHIVE("com.valvavan.archive"),
	AUDIO("com.valvavan.audio", "Song"),
	DOCUMENT("com.valvavan.document"),
	IMAGE("com.valvavan.image", "Photo"),
	MOVIE("com.valvavan.movie", "Video"),
	TEXT ("com.valvavan.text"),
	PRESENTATION("com.valvavan.presentation"),
	SPREADSHEET("com.valvavan.spreadsheet"),
	PDF("com.valvavan.pdf"),
	DESIGN("com.valvavan.design"),
	UNKNOWN("com.valvavan.unknown");
	
	/**
	 * Categories declared without a readable name display as "Document", e.g. PDF and SPREADSHEET.
	 */
	private TypeCategory(String utiString) {
		this.utiString = utiString;
		this.typeCategoryReadable = "Document";
	}
	
	private TypeCategory(String utiString, String typeCategoryReadable) {
		this.utiString = utiString;
		this.typeCategoryReadable = typeCategoryReadable;
	}

	/**
	 * @return The String representation of this TypeCategory.
	 */
	public String getUtiString() {
		return utiString;
	}

	public String getReadableName() {
		return typeCategoryReadable;
	}

	@Override
	public String toString() {
		// Returns the UTI string, not the constant name, so valueOf(toString()) throws; parse with
		// fromUtiString instead.
		return getUtiString();
	}

	/**
	 * Return the TypeCategory corresponding to the specified UTI String. Returns
	 * UNKNOWN if no TypeCategory matches.
	 * 
	 * @param utiString
	 *            The UTI String.
	 * @return The TypeCategory corresponding to the specified UTI String. Returns
	 *         UNKNOWN if no TypeCategory matches.
	 */
	public static TypeCategory fromUtiString(final String utiString)
	{
		// Lazy build map of UTI String to TypeCategory.
		if (stringToUtiCategoryMap == null)
		{
			final Map<String, TypeCategory> map = new HashMap<String, TypeCategory>();
			for (final TypeCategory category : values())
			{
				map.put(category.getUtiString(), category);
			}
			stringToUtiCategoryMap = map;
		}

		// Look up value in map initialized above.
		final TypeCategory category = stringToUtiCategoryMap.get(utiString);
		// Unrecognised text and null both give UNKNOWN, since HashMap.get accepts null;
		// fromUtiString(s).getUtiString() equals s only for known strings.
		return category == null ? TypeCategory.UNKNOWN : category;
	}
	
	/**
	 * Return the TypeCategory corresponding to the input FileCategory.
	 * 
	 * @param category The UI-level category.
	 * @return The TypeCategory corresponding to the specified UI-level category.
	 *         Returns UNKNOWN if no TypeCategory matches.
	 */
	public static TypeCategory fromFileCategory(final FileCategory category)
	{
		Preconditions.checkNotNull(category, "fileCategory");
	
		// A null category throws here, because a switch on a null enum throws
		// NullPointerException, so null never maps to UNKNOWN. Names differ between the two enums
		// (MUSIC to AUDIO, PHOTO to IMAGE, VIDEO to MOVIE, PLAINTEXT to TEXT), and any unlisted
		// FileCategory falls to UNKNOWN.
		switch (category) {
		case MUSIC: return AUDIO;
		case PHOTO: return IMAGE;
		case VIDEO: return MOVIE;
		case DOCUMENT: return DOCUMENT;
		case ARCHIVE: return ARCHIVE;
		case PLAINTEXT: return TEXT;
		case PRESENTATION: return PRESENTATION;
        case SPREADSHEET: return SPREADSHEET;
        case DESIGN: return DESIGN;
        case PDF: return PDF;
		default: return UNKNOWN;
		}
	}

	/**
	 * Identity comparison is enough for enum constants. With no arguments the result is false;
	 * passing a null array throws NullPointerException.
	 */
	public boolean matchesAny(TypeCategory... categories) {
		for (TypeCategory category : categories) {
			if (this == category) {
				return true;
			}
		}
		return false;
	}

	/** THe string form of this UTI category. */
	private String utiString;
	private String typeCategoryReadable;
	/** Lazily initialized map of UTI String to its UTI category. */
	private static Map<String, TypeCategory> stringToUtiCategoryMap;
}
