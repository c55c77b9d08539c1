/*
 * Builds a cluster of documents that match one search hit, either from an advanced search on a
 * metadata attribute or from a local search cluster result. Each factory starts a DocumentQuery on
 * the home view limited to the group's UI category, adds filters chosen by the attribute, adds a
 * sort order chosen by the category, and wraps the builder in a CppQueryProxy. The private
 * constructor keeps the attribute, its value and the attribute map, which getName later turns into
 * the cluster's title. For a music artist cluster it also installs a post-processor that trims the
 * fetched items.
 */
package com.valvavan.skydroid.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.util.Iterator;
import java.util.List;

import valvavan.core.TypedMap;
import valvavan.document.DocumentResult;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.query.LocalSearchClusterResult;
import valvavan.views.ViewId;

public class SearchResultsCluster extends Cluster {

    /**
     * Extra metadata from the selected search hit, read to narrow CITY, STATE, ALBUM and
     * AUDIO_ARTIST queries and to build their titles; null for clusters from
     * createFromLocalSearchClusterResult.
     */
    private final TypedMap<MetadataKey, Object> attributeMap;
    private final MetadataKey attribute;
    /**
     * Text shown in the title; for the content, title and filename attributes it holds the typed
     * query, not the passed value.
     */
    private final String value;

    public static SearchResultsCluster createFromAdvancedSearchResult(
            SkydroidValvavan valvavan,
            TypedMap<MetadataKey, Object> attributeMap,
            MetadataKey attribute,
            String value,
            String query,
            CategoryGroup categoryGroup) {

        // Both the query and the converter use the same home view id, so items are resolved
        // against the view that was searched.
        ViewId viewId = SkydroidSettings.getInstance().getHomeViewId();
        DocumentQuery.Builder builder =
                DocumentQuery.forView(viewId)
                        .where(MetadataKey.UI_CATEGORY)
                        .equalsString(categoryGroup.getUiCategory().getValue());

        // Text attributes use fuzzy matching on the raw query; place and music attributes use
        // exact matching plus related keys from attributeMap; every other attribute gets a single
        // exact match on value.
        switch (attribute) {
            case CONTENT_TEXT_V2:
            case CONTENT_TITLE:
            case FILENAME_NO_EXTENSION:
            case FILENAME:
                // Replacing value with the query makes getName format the typed text, e.g. "beach"
                // becomes the argument of the content, title or filename match string.
                value = query;
                builder = builder.where(attribute).fuzzyEquals(query);
                break;
            // A city is narrowed by the hit's state and country when present, so a name shared by
            // several places only matches the one chosen; attributeMap must be non-null on this
            // branch.
            case CITY:
                builder = builder.where(attribute).equalsString(value);
                String state = attributeMap.getString(MetadataKey.STATE, null);
                if (!TextUtils.isEmpty(state)) {
                    builder = builder.where(MetadataKey.STATE).equalsString(state);
                }
                String country = attributeMap.getString(MetadataKey.COUNTRY, null);
                if (!TextUtils.isEmpty(country)) {
                    builder = builder.where(MetadataKey.COUNTRY).equalsString(country);
                }
                break;
            // A state is narrowed by its country in the same way as a city, skipping the country
            // when it is null or empty.
            case STATE:
                builder = builder.where(attribute).equalsString(value);
                String stateCountry = attributeMap.getString(MetadataKey.COUNTRY, null);
                if (!TextUtils.isEmpty(stateCountry)) {
                    builder = builder.where(MetadataKey.COUNTRY).equalsString(stateCountry);
                }
                break;
            // The album match is paired with the album artist from the map when one is present.
            case ALBUM:
                builder = builder.where(attribute).equalsString(value);
                String albumArtist = attributeMap.getString(MetadataKey.ALBUM_ARTIST, null);
                if (albumArtist != null) {
                    builder = builder.where(MetadataKey.ALBUM_ARTIST).equalsString(albumArtist);
                }
                break;
            // The artist match is paired with the album from the map, skipped when it is null or
            // empty.
            case AUDIO_ARTIST:
                builder = builder.where(attribute).equalsString(value);
                String album = attributeMap.getString(MetadataKey.ALBUM, null);
                if (!TextUtils.isEmpty(album)) {
                    builder = builder.where(MetadataKey.ALBUM).equalsString(album);
                }
                break;
            default:
                builder = builder.where(attribute).equalsString(value);
        }

        // Photos, videos and documents come newest first; music is ordered by album artist, then
        // album, then track number; other categories add no ordering.
        switch (categoryGroup.getUiCategory()) {
            case PHOTOS_AND_VIDEOS:
            case DOCUMENTS:
                builder =
                        builder.orderBy(
                                MetadataKey.SORT_DATE,
                                AbstractQuery.SortOrder.DESCENDING);

                break;
            case MUSIC:
                builder = builder
                        .orderBy(MetadataKey.SORT_ALBUM_ARTIST, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_ALBUM, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_TRACK_NUMBER, AbstractQuery.SortOrder.ASCENDING);
                break;
        }

        // The proxy runs the finished query and turns each result into a DocumentItem with the
        // converter built for this view.
        final CppQueryProxy<DocumentItem, DocumentQuery, DocumentQueryResult> queryProxy =
                new CppQueryProxy<>(builder, createConverter(viewId));

        return new SearchResultsCluster(
                viewId,
                categoryGroup,
                queryProxy,
                attributeMap,
                attribute,
                value);
    }

    /**
     * Only ASPECT_RATIO and CONTENT_TYPE keys add a filter; any other key leaves just the category
     * filter and the sort order.
     */
    public static SearchResultsCluster createFromLocalSearchClusterResult(
            SkydroidValvavan valvavan,
            LocalSearchClusterResult searchClusterResult,
            CategoryGroup categoryGroup) {

        ViewId viewId = SkydroidSettings.getInstance().getHomeViewId();

        DocumentQuery.Builder builder =
                DocumentQuery.forView(viewId)
                        .where(MetadataKey.UI_CATEGORY)
                        .equalsString(categoryGroup.getUiCategory().getValue());

        switch (searchClusterResult.getMetadataKey()) {
            // Aspect ratio uses the result's comparator and single variant, such as a ratio bound
            // for panoramas.
            case ASPECT_RATIO:
                builder =
                        builder.withPredicate(searchClusterResult.getMetadataKey(),
                                searchClusterResult.getPredicateComparator(),
                                searchClusterResult.getVariant());
                break;
            // Content type becomes a membership test against the result's list of variants.
            case CONTENT_TYPE:
                builder =
                        builder.withMembership(
                                searchClusterResult.getMetadataKey(),
                                searchClusterResult.getVariantList());
                break;
        }

        switch (categoryGroup.getUiCategory()) {
            case PHOTOS_AND_VIDEOS:
            case DOCUMENTS:
                builder =
                        builder.orderBy(
                                MetadataKey.SORT_DATE,
                                AbstractQuery.SortOrder.DESCENDING);

                break;
            case MUSIC:
                builder = builder
                        .orderBy(MetadataKey.SORT_ALBUM_ARTIST, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_ALBUM, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_TRACK_NUMBER, AbstractQuery.SortOrder.ASCENDING);
                break;
        }

        final CppQueryProxy<DocumentItem, DocumentQuery, DocumentQueryResult> queryProxy =
                new CppQueryProxy<>(builder, createConverter(viewId));

        // The result's title becomes the value and no attribute map is passed, so getName must not
        // take a branch that reads attributeMap for these clusters.
        return new SearchResultsCluster(
                viewId,
                categoryGroup,
                queryProxy,
                null,
                searchClusterResult.getMetadataKey(),
                searchClusterResult.getTitle());
    }


    private SearchResultsCluster(
            ViewId viewId,
            CategoryGroup categoryGroup,
            QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy,
            @Nullable TypedMap<MetadataKey, Object> attributeMap,
            MetadataKey attribute,
            String value) {
        super(viewId, categoryGroup, queryProxy);

        this.attributeMap = attributeMap;
        this.attribute = attribute;
        this.value = value;

        // Only a music cluster for an artist gets this post-processor; every other cluster returns
        // the query's items unchanged by this class.
        if (categoryGroup == CategoryGroup.MUSIC
                && getAttribute() == MetadataKey.AUDIO_ARTIST) {
            setPostProcessor(new PostProcessor<DocumentItem>() {
                @Override
                public List<DocumentItem> postProcess(List<DocumentItem> items) {
                    // Works on a copy so the list handed in by the caller is left untouched.
                    List<DocumentItem> filteredItems = Lists.newArrayList(items);
                    List<AudioDocumentItem> audioDocumentItems = Lists.newArrayList();
                    // Non-audio items are not copied over, so the returned list holds audio items
                    // only.
                    for (DocumentItem item : filteredItems) {
                        if (item instanceof AudioDocumentItem) {
                            audioDocumentItems.add((AudioDocumentItem)item);
                        }
                    }

                    Iterator<AudioDocumentItem> i = audioDocumentItems.iterator();
                    while (i.hasNext()) {
                        AudioDocumentItem audioDocumentItem = i.next();
                        // Drops a track whose author equals its album artist, keeping e.g. a guest
                        // appearance on another artist's album; getAuthor must not return null
                        // here.
                        if (audioDocumentItem.getAuthor().equals(audioDocumentItem.getAlbumArtist())) {
                            i.remove();
                        }
                    }

                    // Returns a new list so later changes to it do not reach the working list.
                    return Lists.newArrayList(audioDocumentItems);
                }
            });
        }
    }

    public MetadataKey getAttribute() {
        return attribute;
    }

    @Override
    public String getName() {
        // Content, title, filename and extension matches use localized strings with the value
        // filled in; place names are joined from attributeMap; aspect ratio has a fixed panorama
        // title; the rest show value as is.
        switch (attribute) {
            case CONTENT_TEXT_V2:
                return SkydroidApplication.getInstance().getResources().getString(R.string.search_content_matches, value);
            case CONTENT_TITLE:
                return SkydroidApplication.getInstance().getResources().getString(R.string.search_title_matches, value);
            case FILENAME_NO_EXTENSION:
            case FILENAME:
                return SkydroidApplication.getInstance().getResources().getString(R.string.search_filename_matches, value);
            // Joins the non-empty parts with ", ": city "Lyon", no state and country "France" give
            // "Lyon, France".
            case CITY:
                String city = attributeMap.getString(MetadataKey.CITY, null);
                String state = attributeMap.getString(MetadataKey.STATE, null);
                String country = attributeMap.getString(MetadataKey.COUNTRY, null);
                if (!TextUtils.isEmpty(state)) {
                    city += ", " + state;
                }
                if (!TextUtils.isEmpty(country)) {
                    city += ", " + country;
                }
                return city;
            case STATE:
                String stateText = attributeMap.getString(MetadataKey.STATE, null);
                String stateCountry = attributeMap.getString(MetadataKey.COUNTRY, null);
                if (!TextUtils.isEmpty(stateCountry)) {
                    stateText += ", " + stateCountry;
                }
                return stateText;

            case COUNTRY:
                return value;
            // The title of an artist cluster is the album name from the map, or an empty string
            // when the map has none.
            case AUDIO_ARTIST:
                return attributeMap.getString(MetadataKey.ALBUM, "");
            case CONTENT_TYPE:
                return value;
            case ACQUISITION_V1:
                return value;
            case FILE_EXTENSION:
                return SkydroidApplication.getInstance().getResources().getString(R.string.search_extension_matches, value);
            case ASPECT_RATIO:
                return SkydroidApplication.getInstance().getString(R.string.search_title_panoramas);
            default:
                return value;
        }
    }

    @Override
    public String getDebugName() {
        // Yields e.g. "SearchResultsCluster : CITY", telling clusters apart by attribute in logs.
        return SearchResultsCluster.class.getSimpleName() + " : " + attribute.name();
    }

    public String getValue() {
        return value;
    }
}
