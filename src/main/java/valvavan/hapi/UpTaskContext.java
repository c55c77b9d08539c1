/*
 * Wraps a native task context, reached through a peer object that holds its long reference, and
 * builds such contexts through static factories. Each factory rejects a null category, turns enum
 * arguments into ordinals, calls a native creator and wraps the returned reference in the
 * UploadContext, ShareContext or ReadContext subclass. Because ordinals cross into native code and
 * come back as array indexes, the declaration order of every enum here is part of that exchange.
 * The static initializer gives code in another package a way to read the native reference, and
 * equality and hashing both go through the native id.
 */
package valvavan.hapi;

import com.valvavan.hapi.TaskContextAccessor;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import valvavan.filetype.TypeCategory;

public class UpTaskContext {

    /**
     * Holds the native reference this wrapper stands for; every getter here reads the reference
     * from it instead of keeping its own copy.
     */
    final UpRuntimeObjectNativePeer peer;
    static {
        // Runs once, when the class is first initialized, so the accessor exists as soon as any
        // context can exist; a null context yields 0 in place of a reference.
        TaskContextAccessor.setInstance(new TaskContextAccessor() {
            @Override
            public long getNativeReference(UpTaskContext context) {
                return context != null ? context.peer.getNativeReference() : 0;
            }
        });
    }

    /**
     * Maps the file-type category to the nearest Category, where AUDIO becomes MUSIC, IMAGE
     * becomes PHOTO and MOVIE becomes VIDEO. Any value not listed falls to FILE, and a null
     * argument makes the switch throw NullPointerException.
     */
    public static Category getCategoryForTypeCategory(TypeCategory typeCategory) {
        Category category;
        switch (typeCategory) {
            case DOCUMENT:
                category = Category.DOCUMENT;
                break;
            case ARCHIVE:
                category = Category.ARCHIVE;
                break;
            case AUDIO:
                category = Category.MUSIC;
                break;
            case IMAGE:
                category = Category.PHOTO;
                break;
            case MOVIE:
                category = Category.VIDEO;
                break;
            case TEXT:
                category = Category.TEXT;
                break;
            case PRESENTATION:
                category = Category.PRESENTATION;
                break;
            case SPREADSHEET:
                category = Category.SPREADSHEET;
                break;
            case PDF:
                category = Category.PDF;
                break;
            case DESIGN:
                category = Category.DESIGN;
                break;
            default:
                category = Category.FILE;
                break;
        }
        return category;
    }

    /**
     * Inverse of getCategoryForTypeCategory: the ten listed categories round-trip, so AUDIO gives
     * MUSIC and MUSIC gives AUDIO again. FILE is not listed and maps to UNKNOWN.
     */
    public static TypeCategory getUtiCategory(Category category) {
        TypeCategory typeCategory;
        switch (category) {
            case MUSIC:
                typeCategory = TypeCategory.AUDIO;
                break;
            case PHOTO:
                typeCategory = TypeCategory.IMAGE;
                break;
            case VIDEO:
                typeCategory = TypeCategory.MOVIE;
                break;
            case DOCUMENT:
                typeCategory = TypeCategory.DOCUMENT;
                break;
            case ARCHIVE:
                typeCategory = TypeCategory.ARCHIVE;
                break;
            case TEXT:
                typeCategory = TypeCategory.TEXT;
                break;
            case PRESENTATION:
                typeCategory = TypeCategory.PRESENTATION;
                break;
            case SPREADSHEET:
                typeCategory = TypeCategory.SPREADSHEET;
                break;
            case PDF:
                typeCategory = TypeCategory.PDF;
                break;
            case DESIGN:
                typeCategory = TypeCategory.DESIGN;
                break;
            default:
                typeCategory = TypeCategory.UNKNOWN;
                break;
        }
        return typeCategory;
    }

    /**
     * Package-private, so contexts are made only by the factories below or by subclasses wrapping
     * a reference that native code returned.
     */
    UpTaskContext(long contextReference) {
        super();
        this.peer = new UpRuntimeObjectNativePeer(contextReference, this);
    }

    final long getNativeReference() {
        return peer.getNativeReference();
    }

    /**
     * Not cached; each call reads the id from native code again.
     */
    public final int getId() {
        return getId(getNativeReference());
    }

    public final long getTimestamp() {
        return getTimestamp(getNativeReference());
    }

    /**
     * Equality depends only on the native id, so two wrappers of different references, or of
     * different subclasses, are equal when their ids match.
     */
    @Override
    public boolean equals(Object o) {
        return (this == o || (o instanceof UpTaskContext
                && ((UpTaskContext) o).getId() == getId()));
    }

    @Override
    public int hashCode() {
        // Returns the same id that equals compares, which keeps equal contexts in the same hash
        // bucket.
        return getId();
    }

    public static UpTaskContext createGenericContext() {
        return new UpTaskContext(createGenericContextNative());
    }

    /**
     * Ordinals are passed to native code and read back by index in UploadContext.getCategory, so
     * FILE is 0, MUSIC is 1, and so on; reordering or inserting constants changes what both sides
     * mean.
     */
    public enum Category {
        FILE,
        MUSIC,
        PHOTO,
        VIDEO,
        DOCUMENT,
        ARCHIVE,
        TEXT,
        PRESENTATION,
        SPREADSHEET,
        DESIGN,
        PDF
    }

    /**
     * Always creates a manual context, passing true for the manual flag, and lets the caller fix
     * the id and timestamp instead of leaving them to native code.
     */
    public static UploadContext createManualUploadContextWithIdAndTimestamp(Category category,
                                                                            int documentCount,
                                                                            int id, long timestamp) {
        if (category == null) {
            throw new IllegalArgumentException("category cannot be null");
        }
        return new UploadContext(createUploadContextWithIdNative(
                category.ordinal(), documentCount, true, id, timestamp));
    }

    /**
     * Native code derives the new context from the existing one's reference with only the category
     * replaced; both arguments are checked before any native call.
     */
    public static UploadContext createUploadContextFromExisting(UploadContext existingContext,
                                                                Category newCategory) {
        if (existingContext == null) {
            throw new IllegalArgumentException("existingContext cannot be null");
        } else if (newCategory == null) {
            throw new IllegalArgumentException("newCategory cannot be null");
        }
        return new UploadContext(createUploadContextFromExisting(
                existingContext.getNativeReference(),
                newCategory.ordinal()));
    }

    public static UploadContext createManualUploadContext(Category category, int documentCount) {
        return createUploadContext(category, documentCount, true);
    }

    /**
     * An automatic upload is fixed at a document count of 1 and a manual flag of false.
     */
    public static UploadContext createAutomaticUploadContext(Category category) {
        return createUploadContext(category, 1, false);
    }

    /**
     * Shared by the manual and automatic factories; the null check comes first because
     * category.ordinal() would otherwise throw a less clear NullPointerException.
     */
    private static UploadContext createUploadContext(Category category, int documentCount,
                                                     boolean isManual) {
        if (category == null) {
            throw new IllegalArgumentException("category cannot be null");
        }
        return new UploadContext(createUploadContextNative(
                category.ordinal(), documentCount, isManual));
    }

    public static ShareContext createShareContext(Category category, int documentCount, int id) {
        if (category == null) {
            throw new IllegalArgumentException("category cannot be null");
        }
        return new ShareContext(createShareContextNative(category.ordinal(), documentCount, id));
    }

    public enum DateFilter {
        NONE,
        DAY,
        MONTH,
        YEAR
    }

    public enum GeoFilter {
        NONE,
        AREA,
        CITY,
        STATE,
        COUNTRY
    }

    public enum FileTypeFilter {
        NO_FILE_TYPE,
        BY_FILE_TYPE
    }

    public enum MusicFilter {
        NONE,
        ALBUM,
        ARTIST
    }

    public enum SourceFilter {
        NONE,
        VIEW,
        SEARCH
    }

    public enum PlayStatus {
        STOP,
        PLAY,
        TAKEOVER
    }

    /**
     * Only category is required. Null date, geo, file-type, music and source filters become their
     * first constants, and a null playStatus becomes STOP. A searchTerm is needed only for SEARCH.
     */
    public static ReadContext createReadContext(Category category,
                                                long timestamp,
                                                DateFilter dateFilter,
                                                GeoFilter geoFilter,
                                                FileTypeFilter fileTypeFilter,
                                                MusicFilter musicFilter,
                                                PlayStatus playStatus,
                                                SourceFilter sourceFilter,
                                                String searchTerm) {
        if (category == null) {
            throw new IllegalArgumentException("category cannot be null");
        }
        if (dateFilter == null) dateFilter = DateFilter.NONE;
        if (geoFilter == null) geoFilter = GeoFilter.NONE;
        if (fileTypeFilter == null) fileTypeFilter = FileTypeFilter.NO_FILE_TYPE;
        if (musicFilter == null) musicFilter = MusicFilter.NONE;
        if (sourceFilter == null) sourceFilter = SourceFilter.NONE;
        // Checked after the defaults, so a null sourceFilter has already become NONE and never
        // requires a searchTerm; SEARCH with a null term is rejected.
        if (sourceFilter == SourceFilter.SEARCH && searchTerm == null) {
            throw new IllegalArgumentException("cannot have sourceFilter to search and no " +
                    "searchTerm");
        }
        int playStatusOrdinal = playStatus != null ?
                playStatus.ordinal() : PlayStatus.STOP.ordinal();
        // Argument order matters here: sourceFilter goes before the play status, matching the
        // native signature rather than this method's parameter order.
        return new ReadContext(createReadContextNative(category.ordinal(), timestamp,
                dateFilter.ordinal(), geoFilter.ordinal(),
                fileTypeFilter.ordinal(), musicFilter.ordinal(),
                sourceFilter.ordinal(), playStatusOrdinal,
                searchTerm));
    }

    public static class UploadContext extends UpTaskContext {

        UploadContext(long contextReference) {
            super(contextReference);
        }

        /**
         * Uses the native integer as an index into Category.values(), so a returned 2 gives PHOTO;
         * a value outside 0 to 10 throws ArrayIndexOutOfBoundsException.
         */
        public Category getCategory() {
            return Category.values()[getCategoryForUploadContext(getNativeReference())];
        }

        public boolean isManual() {
            return isManualForUploadContext(getNativeReference());
        }

        public int getDocumentCount() {
            return getDocumentCountForUploadContext(getNativeReference());
        }
    }

    public static class ShareContext extends UpTaskContext {

        ShareContext(long contextReference) {
            super(contextReference);
        }
    }

    public static class ReadContext extends UpTaskContext {

        ReadContext(long contextReference) {
            super(contextReference);
        }
    }


    /**
     * Each native accessor takes the raw reference from getNativeReference rather than the wrapper
     * object.
     */
    private static native int getId(long contextReference);
    private static native long getTimestamp(long contextReference);
    static native int getCategoryForUploadContext(long contextReference);
    static native boolean isManualForUploadContext(long contextReference);
    static native int getDocumentCountForUploadContext(long contextReference);
    private static native long createShareContextNative(int categoryOrdinal, int documentCount,
                                                        int id);
    private static native long createUploadContextNative(int categoryOrdinal, int documentCount,
                                                         boolean isManual);
    private static native long createUploadContextFromExisting(long uploadContextReference,
                                                               int categoryOrdinal);
    private static native long createUploadContextWithIdNative(int categoryOrdinal,
                                                               int documentCount,
                                                               boolean isManual, int id,
                                                               long timestamp);
    private static native long createReadContextNative(int categoryOrdinal, long timestamp,
                                                       int dateFilterOrdinal, int geoFilterOrdinal,
                                                       int fileTypeFilterOrdinal,
                                                       int musicFilterOrdinal,
                                                       int sourceFilterOrdinal,
                                                       int playStatusOrdinal,
                                                       String searchTerm);
    private static native long createGenericContextNative();
}
