package valvavan.unhapi.queries;

import com.valvavan.unhapi.upfs.UpFsQueryResult;
import com.valvavan.unhapi.upfs.impl.JsonUtils;
import com.valvavan.util.Preconditions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import valvavan.core.TypedMap;
import valvavan.core.UpError;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.DocumentResult;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

/**
 * Class representing the result for one of the sub-queries of an AdvancedSearchQuery.
 */
public final class AdvancedSearchQueryResult {

    /**
     * Result is backed by GenericSearchResult.
     */
    private final GenericSearchResult result;

    /**
     * Package-private; execute builds one of these per JSON line. Because forDoc is false, a value
     * object becomes a document only when it carries all four document keys.
     */
    AdvancedSearchQueryResult(JSONObject json) {
        Preconditions.checkNotNull(json, "json");
        result = new GenericSearchResult(json, false);
    }

    /**
     * The number of objects matching this query (the "count" JSON attribute).
     */
    public int getCount() {
        return result.count;
    }

    /**
     * The query ID of the query this result represents.
     */
    public String getQueryId() {
        return result.queryId;
    }

    /**
     * If the sub-query is complete. The query is complete if it has processed all the
     * state cache items for the target view specified in the request. If false, then
     * the response is partial.
     */
    public boolean isComplete() {
        return result.complete;
    }

    /**
     * If the response is the last response for the sub-query. If false, then more responses
     * are expected for the sub-query.
     */
    public boolean isLast() {
        return result.last;
    }

    /**
     * The map of Metadata keys and values returned, if applicable, by the server for this sub-query result.
     */
    public TypedMap<MetadataKey, Object> getValues() {
        return result.values;
    }

    /** The error returned in the result, or null if no error */
    public UpError getError() {
        return result.error;
    }

    @Override
    public String toString() {
        return "AdvancedSearchQueryResult:" + result;
    }

    /**
     * Internal representation of a single search result, shared by the public result classes.
     */
    private static class GenericSearchResult {

        /**
         * The number of objects returned for the query.
         */
        private final int count;

        /**
         * Flag indicating if this result is the last for the query.
         * If true, then no more query results are expected for this query.
         */
        private final boolean last;

        /**
         * Flag indicating if the requested query was completed in its entirety or
         * if it was interrupted.
         */
        private final boolean complete;

        /** The query ID identifying which query this result represents (the "qid" JSON attribute) */
        private final String queryId;

        /**
         * Optional relevance score; NaN when the reply has none.
         */
        @SuppressWarnings("unused")
        private final double score;

        /** The error digested from a reply with a non-negative error code, else null */
        private UpError error;

        /** Document with document IDs (may be null) */
        private final DocumentResult document;

        /**
         * Returned values for the query. Each key
         * of the map corresponds to an attribute requested
         * in the predicate for the query. The object type of the value is
         * determined by the jsonServerType of the attribute.
         * May be null if no value are returned in this message.
         */
        private final TypedMap<MetadataKey, Object> values;

        /** Document results with document IDs (may be null) */
        private List<GenericSearchResult> docResults;

        GenericSearchResult(JSONObject json, boolean forDoc) {
            Preconditions.checkNotNull(json, "json");

            // Missing fields take defaults: count 0, last and complete false, qid null, and score
            // NaN.
            count = json.optInt("count", 0);
            last = json.optBoolean("last", false);
            complete = json.optBoolean("complete", false);
            queryId = json.optString("qid", null);
            score = json.optDouble("score", Double.NaN);

            // An absent error reads as -1. Any code of 0 or more, including 0, yields an UpError.
            int errCode = json.optInt("error", -1);
            if (errCode >= 0) {
                String msg = json.optString("error_msg");
                error = new UpError("Ubhapi", errCode, msg);
            }
            else {
                error = null;
            }

            JSONObject jsonValues = json.optJSONObject("value");
            if (jsonValues != null) {
                // For document results the values are always wrapped as a document. In either
                // document branch, values and document are the same object.
                if (forDoc) {
                    document = new DocResultJson(jsonValues);
                    values = document;
                }
                else if (hasDocumentKeys(jsonValues)) {
                    document = new DocResultJson(jsonValues);
                    values = document;
                }
                else {
                    document = null;
                    // Otherwise values is a plain read-only map and document stays null.
                    values = new ValuesJsonMap(jsonValues);
                }
            }
            else {
                document = null;
                values = null;
            }

            // Nested doc_results are parsed as documents. Entries that are not JSON objects are
            // skipped, so the list can be shorter than the array.
            JSONArray jsonDocResults = json.optJSONArray("doc_results");
            if (jsonDocResults != null) {
                final int numIndividualResults = jsonDocResults.length();
                docResults = new ArrayList<GenericSearchResult>();
                for (int i = 0; i < numIndividualResults; ++i) {
                    JSONObject jsonIndividualResult = jsonDocResults.optJSONObject(i);
                    if (jsonIndividualResult != null) {
                        docResults.add(new GenericSearchResult(jsonIndividualResult, true));
                    }
                }
            }
            else {
                docResults = null;
            }
        }

        /**
         * All four keys must be present; if any one is missing, the values fall back to
         * ValuesJsonMap.
         */
        private static boolean hasDocumentKeys(JSONObject json) {
            return json.has(MetadataKey.DOC_ID.getValueAsString()) &&
                   json.has(MetadataKey.REV_ID.getValueAsString()) &&
                   json.has(MetadataKey.BRANCH_ID.getValueAsString()) &&
                   json.has(MetadataKey.VIEW_ID.getValueAsString());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            if (queryId != null) {
                sb.append("id: '").append(queryId).append("', ");
            }
            sb.append("count:").append(count)
                .append(", last:").append(last)
                .append(", complete:").append(complete);
            if (values != null) {
                sb.append(", values: ").append(values);
            }
            if (document != null) {
                sb.append(", document: ").append(document);
            }
            if (docResults != null) {
                sb.append(" doc_results:(").append(docResults.size()).append("):[");
                for (GenericSearchResult gsr : docResults) {
                    sb.append(gsr);
                }
                sb.append("]");
            }
            return sb.append("}").toString();
        }
    }

    /**
     * Map of Metadata keys and values backed by a JSON object.
     */
    private static class ValuesJsonMap implements TypedMap<MetadataKey, Object> {

        /**
         * Read-only view over the JSON. Mutators, containsValue and values throw
         * UnsupportedOperationException.
         */
        private final JSONObject json;
        private final Set<MetadataKey> keys;

        public ValuesJsonMap(JSONObject jsonObject) {
            Preconditions.checkNotNull(jsonObject, "jsonObject");
            json = jsonObject;

            // Find the keys that are recognized. See which keys are in the json, then see
            // which keys we recognize. keySet() will return an immutable set.
            final Iterator<?> jsonKeys = json.keys();
            final int numJsonKeys = json.length();
            if (numJsonKeys > 0) {
                final Set<MetadataKey> jsonKeySet = new HashSet<MetadataKey>(numJsonKeys);
                while (jsonKeys.hasNext()) {
                    final Object jsonKey = jsonKeys.next();
                    if (jsonKey instanceof String) {
                        // Every key must be a decimal integer string, or parseInt throws
                        // NumberFormatException out of the constructor. Integers with no matching
                        // MetadataKey are left out.
                        final MetadataKey metadataKey = MetadataKey.keyForValue(
                                Integer.parseInt((String) jsonKey));
                        if (metadataKey != null) {
                            jsonKeySet.add(metadataKey);
                        }
                    }
                }
                // The key set is fixed here, so size, containsKey, get and entrySet see only the
                // recognized keys.
                this.keys = Collections.unmodifiableSet(jsonKeySet);
            }
            else {
                this.keys = Collections.emptySet();
            }
        }

        @Override
        public int size() {
            return keys.size();
        }

        @Override
        public boolean isEmpty() {
            return keys.isEmpty();
        }

        @Override
        public boolean containsKey(Object key) {
            return keys.contains(key);
        }

        @Override
        public boolean containsValue(Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object get(Object key) {
            final Object result;
            if (keys.contains(key)) {
                MetadataKey metadataKey = (MetadataKey) key;
                // Returns whatever org.json holds for the key, or null when it is absent.
                result = json.opt(metadataKey.getValueAsString());
            }
            else {
                result = null;
            }
            return result;
        }

        @Override
        public Object put(MetadataKey metaDataKey, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object remove(Object key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void putAll(Map<? extends MetadataKey, ? extends Object> map) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<MetadataKey> keySet() {
            return keys;
        }

        @Override
        public Collection<Object> values() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<java.util.Map.Entry<MetadataKey, Object>> entrySet() {
            // We don't care about ordering
            final Set<Map.Entry<MetadataKey, Object>> result = new HashSet<Map.Entry<MetadataKey, Object>>();
            for (MetadataKey key: keys) {
                final Object value = get(key);
                result.add(new AbstractMap.SimpleEntry<MetadataKey, Object>(key, value));
            }
            return result;
        }

        @Override
        public long getLong(MetadataKey key, long defaultLongValue) {
            Preconditions.checkNotNull(key, "key");
            // The typed getters read the JSON directly without consulting the recognized key set,
            // and return the default when the key is absent.
            return json.optLong(key.getValueAsString(), defaultLongValue);
        }

        @Override
        public int getInt(MetadataKey key, int defaultIntValue) {
            Preconditions.checkNotNull(key, "key");
            return json.optInt(key.getValueAsString(), defaultIntValue);
        }

        @Override
        public float getFloat(MetadataKey key, float defaultFloatValue) {
            Preconditions.checkNotNull(key, "key");
            return (float) json.optDouble(key.getValueAsString(), defaultFloatValue);
        }

        @Override
        public double getDouble(MetadataKey key, double defaultDoubleValue) {
            Preconditions.checkNotNull(key, "key");
            return json.optDouble(key.getValueAsString(), defaultDoubleValue);
        }

        @Override
        public boolean getBoolean(MetadataKey key, boolean defaultBooleanValue) {
            Preconditions.checkNotNull(key, "key");
            return json.optBoolean(key.getValueAsString(), defaultBooleanValue);
        }

        @Override
        public String getString(MetadataKey key, String defaultStringValue) {
            Preconditions.checkNotNull(key, "key");
            // A present value that is not a string comes back in its string form.
            return json.optString(key.getValueAsString(), defaultStringValue);
        }

        @Override
        public Date getDate(MetadataKey key, Date defaultDateValue) {
            UpFsQueryResult.checkDateKey(key);
            final Date parseDate = JsonUtils.parseDate(json.optString(key.getValueAsString(), null));
            // Falls back to the default whenever parseDate yields null.
            return parseDate == null ? defaultDateValue : parseDate;
        }

        @Override
        public <T> T getTyped(MetadataKey key, Class<T> clazz, T defaultValue) {
            Preconditions.checkNotNull(clazz, "clazz");
            final Object value = get(key);
            // The test is on the runtime class of the stored value, so asking for a class it is
            // not assignable to returns the default instead of converting.
            if (value != null && clazz.isAssignableFrom(value.getClass())) {
                @SuppressWarnings("unchecked")
                T result = (T) value;
                return result;
            }
            return defaultValue;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (MetadataKey key : keySet()) {
                Object value = get(key);
                if (value == null) {
                    value = "null";
                }
                sb.append(key.name()).append(":'").append(value).append("', ");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Document result backed by a JSON object of metadata values; the document IDs
     * are read from the DOC_ID, REV_ID, BRANCH_ID and VIEW_ID keys.
     */
    private static class DocResultJson extends ValuesJsonMap implements DocumentResult {
        /**
         * IDs are parsed from the JSON on every call; nothing is cached.
         */
        public DocResultJson(JSONObject jsonObject) {
            super(jsonObject);
        }

        @Override
        public BranchId getBranchId() {
            return BranchId.fromString(getString(MetadataKey.BRANCH_ID, null));
        }

        @Override
        public DocumentId getDocumentId() {
            return DocumentId.fromString(getString(MetadataKey.DOC_ID, null));
        }

        @Override
        public RevisionId getRevisionId() {
            return RevisionId.fromString(getString(MetadataKey.REV_ID, null));
        }

        @Override
        public ViewId getViewId() {
            return ViewId.fromString(getString(MetadataKey.VIEW_ID, null));
        }

        @Override
        public UpDocument getDocument() {
            // Builds a new UpDocument on each call from the document, revision and branch IDs; the
            // view ID is not part of it.
            return new UpDocument(getDocumentId(), getRevisionId(), getBranchId());
        }
    }

    /**
     * Public-facing class for DocResult results of a query.
     */
    public static class DocumentSearchResult {

        /**
         * Result is backed by GenericSearchResult.
         */
        private final GenericSearchResult result;

        /**
         * Private. It parses with forDoc true, so any value object becomes the document.
         */
        private DocumentSearchResult(JSONObject jsonSearchResult) {
            Preconditions.checkNotNull(jsonSearchResult, "json");
            this.result = new GenericSearchResult(jsonSearchResult, true);
        }

        /**
         * The number of objects returned for the query.
         */
        public int getCount() {
            return result.count;
        }

        /**
         * If the sub-query is complete. The query is complete if it has processed all the
         * state cache items for the target view specified in the request. If false, then
         * the response is partial.
         */
        public boolean isComplete() {
            return result.complete;
        }

        /**
         * If the response is the last response for the sub-query. If false, then more responses
         * are expected for the sub-query.
         */
        public boolean isLast() {
            return result.last;
        }

        /**
         * Returns the document, or null if none.
         */
        public DocumentResult getDocument() {
            return result.document;
        }

        @Override
        public String toString() {
            return "DocumentSearchResult:" + result;
        }
    }
}
