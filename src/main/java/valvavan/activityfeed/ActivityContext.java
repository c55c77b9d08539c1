/*
 * Creates native activity contexts of four kinds (generic, upload, share and read) and wraps each
 * returned pointer in a CppNativePeer. The package-private static factories replace null enum
 * arguments with defaults and pass each enum as its ordinal, together with the raw values of the
 * id wrappers, before handing the pointer to the private constructor. The empty subclasses only
 * record which factory made a context. ActivityContextFactory is the public route into these
 * factories, and getNativeHandle exposes the pointer to other native calls.
 */
package valvavan.activityfeed;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.util.Preconditions;

import valvavan.ClientId;
import valvavan.fodos.TypeCategory;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;

public class ActivityContext {

    public enum PlayStatus {
        STOP,
        PLAY,
        TAKEOVER
    }

    /**
     * These filter enums reach native code only as ordinal(), so reordering or inserting constants
     * changes the values sent.
     */
    public enum GeoFilter {
        NONE,
        AREA,
        CITY,
        STATE,
        COUNTRY
    }

    public enum DateFilter {
        NONE,
        DAY,
        MONTH,
        YEAR
    }

    public enum FileTypeFilter {
        NO_FILE_TYPE,
        BY_FILE_TYPE

    }

    public enum SourceFilter {
        NONE,
        VIEW,
        SEARCH
    }

    /**
     * Sent to native code as ordinal(), so MUSIC goes as 1 and PDF as 10; the constant order is
     * therefore part of the native contract, and a null argument becomes FILE (0).
     */
    public enum FileCategory {
        FILE,
        MUSIC,
        PHOTO,
        VIDEO,
        DOCUMENT,
        ARCHIVE,
        PLAINTEXT,
        PRESENTATION,
        SPREADSHEET,
        DESIGN,
        PDF;

    }

    /**
     * Rejects a null clientId through Preconditions before any native call; a missing category
     * means FILE.
     */
    static ActivityContext createContext(ClientId clientId, FileCategory category) {
        com.valvavan.util.Preconditions.checkNotNull(clientId, "clientId");
        if (category == null)
        {
            category = FileCategory.FILE;
        }

        return new ActivityContext(nCreateGeneric(clientId.getValue(), category.ordinal()));
    }

    public static final class Upload extends ActivityContext {
        private Upload(long peer) {
            super(peer);
        }
    }

    public static final class Share extends ActivityContext {
        private Share(long peer) {
            super(peer);
        }
    }

    public static final class Read extends ActivityContext {
        private Read(long peer) {
            super(peer);
        }
    }

    /**
     * uploadGroupId, uploadType and importSourceType are dereferenced for their int values, so
     * they must be non-null; only category has a default.
     */
    static Upload createUpload(ClientId clientId, FileCategory category, UploadGroupId uploadGroupId, UploadType uploadType,
            ImportSourceType importSourceType, long sessionId, long transactionId, boolean isLocalCoherent, boolean isPresentation)
    {
        if (category == null)
        {
            category = FileCategory.FILE;
        }

        return new Upload(
                nCreateUpload(clientId.getValue(), category.ordinal(), uploadGroupId.getValue(),
                uploadType.getValue(), importSourceType.getValue(), sessionId, transactionId,
                isLocalCoherent, isPresentation));
    }

    static Share createShare(ClientId clientId, FileCategory category, long sessionId, long transactionId, boolean includeOnlySelf) {
        if (category == null)
        {
            category = FileCategory.FILE;
        }

        // transactionId goes before sessionId, the order nCreateShare declares, which reverses
        // this method's parameter order.
        return new Share(nCreateShare(
                clientId.getValue(), category.ordinal(), transactionId, sessionId, includeOnlySelf));
    }

    /**
     * Each null filter becomes its first constant (ordinal 0); search is passed through unchanged,
     * null included.
     */
    static Read createRead(ClientId clientId, FileCategory category,
            DateFilter date, GeoFilter geo, FileTypeFilter filetype, SourceFilter source, String search) {
        if (category == null)
        {
            category = FileCategory.FILE;
        }

        if (date == null)
        {
            date = DateFilter.NONE;
        }

        if (geo == null)
        {
            geo = GeoFilter.NONE;
        }

        if (filetype == null)
        {
            filetype = FileTypeFilter.NO_FILE_TYPE;
        }

        if (source == null)
        {
            source = SourceFilter.NONE;
        }

        return new Read(nCreateRead(clientId.getValue(),
                category.ordinal(), date.ordinal(), geo.ordinal(), filetype.ordinal(), source.ordinal(), search));
    }

    public long getNativeHandle() {
        return nativePeer.getPointer();
    }

    /**
     * Maps each TypeCategory listed here to its FileCategory counterpart and sends every other
     * value to FILE; a null tc throws NullPointerException from the switch.
     */
    public static FileCategory toFileCategory(TypeCategory tc) {
        switch (tc) {
            case ARCHIVE:           return FileCategory.ARCHIVE;
            case AUDIO:             return FileCategory.MUSIC;
            case DOCUMENT:          return FileCategory.DOCUMENT;
            case IMAGE:             return FileCategory.PHOTO;
            case MOVIE:             return FileCategory.VIDEO;
            case TEXT:              return FileCategory.PLAINTEXT;
            case PRESENTATION:      return FileCategory.PRESENTATION;
            case SPREADSHEET:       return FileCategory.SPREADSHEET;
            case PDF:               return FileCategory.PDF;
            case DESIGN:            return FileCategory.DESIGN;

            default: return FileCategory.FILE;
        }
    }

    /**
     * Private, so contexts come only from the static factories; the CppNativePeer holds the native
     * pointer together with this object.
     */
    private ActivityContext(long peer) {
        nativePeer = new CppNativePeer(peer, this);
    }

    private final CppNativePeer nativePeer;

    private static native long nCreateGeneric(int clientId, int fileCategory);
    private static native long nCreateUpload(int clientId, int fileCategory,
            int uploadGropId, int uploadType, int importSourceType, long sessionId,
                                             long transactionId, boolean isLocalCoherent, boolean isPresentation);
    private static native long nCreateShare(
            int clientId, int fileCategory, long transactionId, long sessionId, boolean includeOnlySelf);

    private static native long nCreateRead(int clientId, int fileCategory,
                                           int date, int geo, int fileType, int source, String search);
}
