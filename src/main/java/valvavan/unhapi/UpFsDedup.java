package valvavan.unhapi;

import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvavan.core.TypedMap;
import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;
import valvavan.unhapi.queries.AdvancedSearchQuery;
import valvavan.unhapi.queries.AdvancedSearchQueryResult;

/**
 * Static helper class which performs the document query to determine duplicates.
 *
 */
public class UpFsDedup {

    private static final int RESULTS_PER_HASH = 100; // results requested per content hash

    private UpFsDedup() {
    }

    /**
     * Executes a synchronous AdvancedSearchQuery. The MetadataKey used is:
     * MetadataKey.CONTENT_HASH_V2 with an IN_LIST operator, running in the context of the AdHoc
     * view. Duplicates are revisions that are not branch heads and belong to the owner of the
     * specified UpFs instance.
     *
     * @return The duplicates - map is keyed by the content hash
     */
    public static Map<ContentHash, DuplicateRevisionRecord> findDuplicateRevisions(Collection<ContentHash> contentHashValues, UpFs fs) throws IOException {
        Preconditions.checkNotNull(fs, "upFs");

        // The hashes go out as hex strings in a single IN_LIST predicate, so one request covers
        // the whole collection.
        final List<String> contentHashList = new ArrayList<String>(contentHashValues.size());
        for (ContentHash contentHash : contentHashValues) {
            contentHashList.add(contentHash.getAsHexString());
        }
        // The owner predicate compares against the user ID written as a decimal string.
        String userId = Long.toString(fs.getUserId().getValue());
        // Up to 100 rows are asked for per hash, so 3 hashes give a limit of 300. An empty
        // collection gives a limit of 0, which per setLimit asks for a count and no objects.
        List<AdvancedSearchQueryResult> results = AdvancedSearchQuery.newQuery()
                .subQuery("q")
                .addPredicate(MetadataKey.CONTENT_HASH_V2, AdvancedSearchQuery.PredicateOperator.IN_LIST, contentHashList)
                .addPredicate(MetadataKey.EXTRACTOR_VERSION_V2, AdvancedSearchQuery.PredicateOperator.EXISTS, null)
                .addPredicate(MetadataKey.DOCUMENT_OWNER_ID, AdvancedSearchQuery.PredicateOperator.EQUAL, userId)
                .addPredicate(MetadataKey.IS_BRANCH_HEAD_V1, AdvancedSearchQuery.PredicateOperator.EQUAL, false)
                .addAttributes(MetadataKey.CONTENT_HASH_V2, MetadataKey.MASTER_BRANCH_ID, MetadataKey.DOC_ID, MetadataKey.REV_ID)
                .addSortDescending(MetadataKey.INDEX_TIME)
                .setLimit(contentHashList.size() * RESULTS_PER_HASH)
                .addToQuery()
                .execute(fs);
        // Keyed by hash, so a later row with the same hash replaces an earlier one and at most one
        // record per hash is returned.
        Map<ContentHash, DuplicateRevisionRecord> dupes = new HashMap<ContentHash, DuplicateRevisionRecord>();
        for (AdvancedSearchQueryResult r : results) {
            TypedMap<MetadataKey, Object> values = r.getValues();
            if (values != null) {
                String hash = values.getString(MetadataKey.CONTENT_HASH_V2, null);
                String docId = values.getString(MetadataKey.DOC_ID, null);
                String revId = values.getString(MetadataKey.REV_ID, null);
                String branchId = values.getString(MetadataKey.MASTER_BRANCH_ID, null);
                // Rows that lack any of the four attributes are skipped without being logged.
                if (hash != null && docId != null && revId != null && branchId != null) {
                    DuplicateRevisionRecord dupe = DuplicateRevisionRecord.fromHexStrings(hash, docId, revId, branchId);
                    dupes.put(dupe.getContentHash(), dupe);
                }
            }
            else {
                // Only rows that carry no values at all are logged.
                UpLog.logError(UpFsDedup.class, "result: " + r);
            }
        }
        return dupes;
    }

}
