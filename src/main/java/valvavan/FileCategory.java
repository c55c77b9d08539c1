package valvavan;

import com.valvavan.util.Preconditions;

/** The various categories of files. */
public enum FileCategory {

    /** A non-specific type. */
    FILE,

    /** A music file. */
    MUSIC,

    /** A photo file. */
    PHOTO,

    /** A video file. */
    VIDEO,

    /** A word-processed document. */
    DOCUMENT,

    /** An archive file. */
    ARCHIVE,

    /** A plain text file. */
    PLAINTEXT,

    /** A slide presentation file. */
    PRESENTATION,

    /** A spreadsheet file. */
    SPREADSHEET,

    /** A file containing designs of some kind. */
    DESIGN,

    /** A Portable Document Format file. */
    PDF,

    /** An unknown type. */
    UNKNOWN;

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static FileCategory[] types = values();

    /**
     * The ordinal must be in [0, 12). For example, 0 gives FILE and 11 gives UNKNOWN, so
     * reordering the constants changes this mapping.
     */
    public static FileCategory fromOrdinal(int ordinal) {
        Preconditions.checkIndex(ordinal, "ordinal", types.length);
        return types[ordinal];
    }
}
