package valvavan.hapi.queries;

import com.valvavan.util.logTag;
import com.valvavan.util.startX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import valvavan.hapi.UpDocumentId;
import valvavan.hapi.UpViewId;
import valvavan.hapi.Valvavan;

/**
 * A {@link Query} for the contents of a {@link valvavan.hapi.UpView UpView}. Created by
 * {@link QueryManager#hapiForViewContents(valvavan.hapi.UpViewId)}.
 */
public final class QueryForViewContents extends
        Query<DocumentQueryResult> {

    /**
     * Wraps an existing native reference. Use forViewContents to create a new native query.
     */
    QueryForViewContents(long nativePeerReference) {
        super(nativePeerReference);
    }

    /**
     * Derived queries come back as this class, which the casts in the requiring and in methods
     * rely on.
     */
    @Override
    protected Query<DocumentQueryResult> createQueryFromNativeReference(long nativePeerReference) {
        return new QueryForViewContents(nativePeerReference);
    }

    /**
     * Creates an unfiltered Query for the specified <code>viewId</code>
     *
     * @param client The {@link Valvavan} client
     * @param viewId The {@link valvavan.hapi.UpViewId}
     *
     * @return unfiltered query
     */
    static QueryForViewContents forViewContents(Valvavan client, UpViewId viewId) {
        // Checked before the native call so a null id fails in Java with IllegalArgumentException.
        if (viewId == null) {
            throw new IllegalArgumentException("viewId cannot be null");
        }
        long reference = createForViewContents(viewId.getAsString());
        return new QueryForViewContents(reference);
    }

    /**
     * Matches the basic attributes values requested by the query.  Check
     * {@link #BASIC_ATTRIBUTES_ARRAY} for the list of attributes matched with this attribute
     * request type.
     *
     * @return Query which when results received will contain only the attributes specified in
     * {@link #BASIC_ATTRIBUTES_ARRAY}
     */
    public QueryForViewContents requiringBasicAttributes() {
        // The cast holds because createQueryFromNativeReference returns this class.
        return (QueryForViewContents) requiringAttributes(BASIC_ATTRIBUTES);
    }

    /**
     * Requests the basic attributes together with the extra attributes in
     * {@link #FULL_ATTRIBUTES_ARRAY}.
     *
     * @return Query which when results are received will contain the attributes in
     * {@link #FULL_ATTRIBUTES}.
     */
    public QueryForViewContents requiringFullAttributes() {
        // Twenty keys in all: the 14 basic keys followed by the 6 extra ones.
        return (QueryForViewContents) requiringAttributes(FULL_ATTRIBUTES);
    }


    /**
     * Requests only the audio metadata listed in {@link #AUDIO_ATTRIBUTES}.
     */
    public QueryForViewContents requiringAudioAttributes() {
        return (QueryForViewContents) requiringAttributes(AUDIO_ATTRIBUTES);
    }


    /**
     * Matches only the subset of attributes necessary for searching audio files.
     */
    public QueryForViewContents requiringAudioSearchAttributes() {
        return (QueryForViewContents) requiringAttributes(AUDIO_SEARCH_ATTRIBUTES);
    }

    /**
     * Matches specified {@link UpDocumentId UpDocumentIds}.
     *
     * @param docIds the IDs to match
     *
     * @return subquery containing filter to match only specified ids
     */
    public final QueryForViewContents in(Set<UpDocumentId> docIds) {
        // UpPredicate.in rejects a null or empty set with IllegalArgumentException.
        return (QueryForViewContents) addingFilter(UpPredicate.in(docIds));
    }

    @Override
    protected Class<DocumentQueryResult> getResultsClass() {
        return DocumentQueryResult.class;
    }

    /* package */ static final MetadataKey[] BASIC_ATTRIBUTES_ARRAY = new MetadataKey[]{
            MetadataKey.USER_ID,
            MetadataKey.FILENAME,
            MetadataKey.CONTENT_TITLE,
            MetadataKey.TYPE_CATEGORY,
            MetadataKey.UI_CATEGORY,
            MetadataKey.DOCUMENT_SIZE,
            MetadataKey.THUMBNAIL_ASPECT_RATIO,
            MetadataKey.DISPLAY_WIDTH,
            MetadataKey.DISPLAY_HEIGHT,
            MetadataKey.DATE_CREATED,
            MetadataKey.CONTENT_TYPE,
            MetadataKey.TYPE_PAGE_COUNT,
            MetadataKey.SORT_DATE,
            MetadataKey.ORIENTATION_TIFF,
    };

    /**
     * Arrays.asList is backed by BASIC_ATTRIBUTES_ARRAY, which is package-visible, so writes to
     * that array show through this unmodifiable list.
     */
    public static final List<MetadataKey> BASIC_ATTRIBUTES =
            Collections.unmodifiableList(Arrays.asList(BASIC_ATTRIBUTES_ARRAY));

    private static final MetadataKey[] AUDIO_ATTRIBUTES_ARRAY = new MetadataKey[]{
            MetadataKey.AUDIO_ARTIST,
            MetadataKey.DURATION,
            MetadataKey.ALBUM,
            MetadataKey.AUDIO_TRACK_NUMBER,
            MetadataKey.SORT_ALBUM_ARTIST,
            MetadataKey.ALBUM_ARTIST,
    };

    public static final List<MetadataKey> AUDIO_ATTRIBUTES =
            Collections.unmodifiableList(Arrays.asList(AUDIO_ATTRIBUTES_ARRAY));

    private final static MetadataKey[] AUDIO_SEARCH_ATTRIBUTES_ARRAY = new MetadataKey[]{
            MetadataKey.ALBUM_ARTIST,
    };

    public static final List<MetadataKey> FULL_ATTRIBUTES;
    private static final MetadataKey[] FULL_ATTRIBUTES_ARRAY = new MetadataKey[]{
            MetadataKey.NATURAL_DATE,
            MetadataKey.ACQUISITION_MAKE,
            MetadataKey.ACQUISITION_MODEL,
            MetadataKey.CITY,
            MetadataKey.STATE,
            MetadataKey.COUNTRY,
    };
    public static final List<MetadataKey> AUDIO_SEARCH_ATTRIBUTES;

    static {
        // Static initializers run in text order. This block must stay after the basic, audio,
        // audio search and full arrays, or it would read them as null.
        List<MetadataKey> fullList = new ArrayList<>();
        // Basic keys come first: 14 basic plus 6 extra gives 20 keys.
        fullList.addAll(Arrays.asList(BASIC_ATTRIBUTES_ARRAY));
        fullList.addAll(Arrays.asList(FULL_ATTRIBUTES_ARRAY));
        FULL_ATTRIBUTES = Collections.unmodifiableList(fullList);

        ArrayList<MetadataKey> audioSearchList = new ArrayList<MetadataKey>();
        // Six audio keys plus one search key gives 7 entries. ALBUM_ARTIST is in both arrays, so
        // it appears twice.
        audioSearchList.addAll(Arrays.asList(AUDIO_ATTRIBUTES_ARRAY));
        audioSearchList.addAll(Arrays.asList(AUDIO_SEARCH_ATTRIBUTES_ARRAY));
        AUDIO_SEARCH_ATTRIBUTES =  Collections.unmodifiableList(audioSearchList);;
    }


    private static native long createForViewContents(String viewId);

    static {
        // Registers how native references map to instances of this class and back.
        logTag.getInstance().registerNativeObjectClass(
                QueryForViewContents.class,
                new startX<QueryForViewContents>() {
                    @Override
                    public QueryForViewContents createObjectFromReference(long l) {
                        return new QueryForViewContents(l);
                    }

                    @Override
                    public long getReferenceFromObject(QueryForViewContents queryForViewContents) {
                        return queryForViewContents.getNativePeerReference();
                    }
                });
    }
}
