/*
 * Static helpers that turn collection and user data into display text, and that build the section
 * adapters for a collection view. The text helpers build names, subtitles, multi-line user
 * summaries and home-view titles from UserInfo lists, dates and string or plural resources.
 * createSectionAdapters runs inside a session. It makes one query-backed cluster per media
 * category (photos and videos, music, documents) and returns one adapter per cluster, in that
 * order. Two static members are shared by every call: the date format used for public collection
 * names, and the album click listener given to each playlist adapter.
 */
package com.valvavan.skydroid.collections.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentCluster;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.documents.adapter.DocumentsListAdapter;
import com.valvavan.skydroid.music.adapter.PlaylistAdapter;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.TypeFaces;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.MetadataKey;
import valvavan.hapi.queries.UiCategory;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;

/**
 * Helpers for collection names, subtitles, user summaries and section adapters.
 */
public class CollectionUtils {
    /**
     * Shared by every call to buildCollectionName. It formats the creation date for public
     * collection names, with month names in the default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    /**
     * A single listener instance is reused by all playlist adapters. A tap opens the music screen
     * only when the view's context is a MainActivity, the album is audio, and the album's owner
     * matches the session user; every other case does nothing.
     */
    private static PlaylistAdapter.OnAlbumClickListener albumClickListener = new PlaylistAdapter.OnAlbumClickListener() {
        @Override
        public void onAlbumClick(View view, final DocumentItem album) {
            final Context context = view.getContext();
            if (context instanceof MainActivity) {
                if (album instanceof AudioDocumentItem) {
                    // The session callback must return a value, so it returns null after its side
                    // effect.
                    SkydroidValvavan.doWithSession((session, args) -> {
                        if (album.getOwnerId().equals(session.getUserId())) {
                            String artistNameSort = ((AudioDocumentItem)album).getSortAlbumArtist();
                            ((MainActivity)context).showMusic(artistNameSort);
                        }
                        return null;
                    });

                }
            }
        }
    };

    /**
     * Whether or not the DataArray binds categories of mixed types.
     */
    public static boolean hasMixedTypeCategories(DataArray<DocumentItem> list) {
        // The first child whose category is non-null becomes the reference, and any later child
        // with a different category sets the flag. For example, AUDIO, AUDIO, then another
        // category gives true. A null list, a list whose children are not loaded, or a single
        // child gives false.
        boolean isMixed = false;
        if (list != null && list.hasLoadedChildren()) {
            TypeCategory currentCategory = null;
            for (DocumentItem doc : list.getChildren()) {
                if (currentCategory == null) {
                    currentCategory = doc.getTypeCategory();
                } else if (currentCategory != doc.getTypeCategory()) {
                    isMixed = true;
                }
            }
        }
        return isMixed;
    }

    /** whether or not all children in the DataArray are AudioAsset */
    public static boolean isAllAudio(DataArray<DocumentItem> list) {
        // Because the categories are already known not to be mixed, checking the first child is
        // enough. An empty or unloaded list returns false.
        return !hasMixedTypeCategories(list) &&
               list != null && list.hasLoadedChildren() && list.childrenCount() > 0 &&
               TypeCategory.AUDIO.equals(list.getDataItem(0).getTypeCategory());
    }

    /**
     * Creates the subtitle for this collection item
     */
    public static void bindClusterSubtitle(Context activity, ViewCluster clusterCollection, TextView textView) {
        StringBuilder subtitle = new StringBuilder();
        String date = RecentActivityUtils.formatTimestamp(clusterCollection.getDateModified());
        // Both range bounds passed to setSmallRange are measured on the date string alone. This
        // works only because the date is appended first, so its offsets match the subtitle's
        // offsets.
        int leadingLength = TypeFaces.leadingLength(date);

        subtitle.append(date).append(" ");

        // Append subtitle for sharing information
        final boolean shared = clusterCollection.isShared();
        final boolean isPublic = clusterCollection.isPublic();
        // The separator appears only when sharing text follows it. A private, unshared cluster
        // ends up as just the date and a trailing space.
        if (shared || isPublic) {
            subtitle.append(activity.getString(R.string.dot_separator));
            subtitle.append(" ");
        }
        // The combined case must be tested before the single cases, or a shared public cluster
        // would show only one label.
        if (shared && isPublic) {
            subtitle.append(activity.getString(R.string.label_shared));
            subtitle.append(" & ");
            subtitle.append(activity.getString(R.string.label_public));
        } else if (shared) {
            subtitle.append(activity.getString(R.string.label_shared));
        } else if (isPublic) {
            subtitle.append(activity.getString(R.string.label_public));
        }

        TypeFaces.setSmallRange(textView,
                subtitle.toString(),
                leadingLength,
                date.length());
    }

    /**
     * Sharing with users takes precedence over being public. A shared collection with a null user
     * list gets an empty name. dateCreated is formatted only in the public branch.
     */
    public static String buildCollectionName(boolean isSharedWithUsers, boolean isPublic, List<UserInfo> sharedWithId, Date dateCreated) {
        String name = "";
        if (isSharedWithUsers) {
            if (sharedWithId != null) {
                name = CollectionUtils.joinUserNames(sharedWithId);
            }
        } else {
            if (isPublic) {
                name = SkydroidApplication.getInstance().getString(
                        R.string.collections_public_formatted_name,
                        dateFormat.format(dateCreated));
            } else {
                name = SkydroidApplication.getInstance().getString(
                        R.string.collections_personal_default_name);
            }
        }
        return name;
    }

    /**
     * Joins the provided user names as "User1, User2 & 3 other people",
     * depending on how many users have a first name on record.
     * Will return the appropriate singular name if there is only one user.
     *
     * @param users The UserInfo objects containing the user names.
     * @return A String containing the proper formatted list of names.
     */
    public static String joinUserNames(List<UserInfo> users) {
        // A user counts as named when the first name is neither null nor empty. Named users keep
        // their order from the input list.
        List<UserInfo> namedUsers = Lists.newArrayList();
        for (UserInfo user : users) {
            if (!TextUtils.isEmpty(user.getFirstName())) {
                namedUsers.add(user);
            }
        }
        StringBuilder sb = new StringBuilder();
        // An empty input list also lands here, because both sizes are zero. appendUserNames then
        // adds nothing, and the result is an empty string.
        if (namedUsers.size() == users.size()) {
            //All users have names
            if (namedUsers.size() == 1) {
                // A single named user gets the full name. For several users, only first names are
                // joined.
                sb.append(namedUsers.get(0).getName());
            } else {
                appendUserNames(sb, users, true, false);
            }
            return sb.toString();
        } else if (!namedUsers.isEmpty()) {
            //Some users have names, others dont
            List<UserInfo> unnamedUsers = Lists.newArrayList(users);
            // removeAll uses equals, so any entry equal to a named user is also left out of the
            // count.
            unnamedUsers.removeAll(namedUsers);
            // With isCompleteList false, the named part ends in " & ". For example, one named and
            // two unnamed users give the first name, then " & ", then the plural text for 2.
            appendUserNames(sb, namedUsers, false, false);
            sb.append(SkydroidApplication.getInstance().getResources()
                    .getQuantityString(R.plurals.plural_other_people, unnamedUsers.size(), unnamedUsers.size()));
            return sb.toString();
        } else {
            //No users have names
            List<UserInfo> unnamedUsers = Lists.newArrayList(users);
            unnamedUsers.removeAll(namedUsers);
            // No one is named here, so the count is simply the size of the input list.
            return SkydroidApplication.getInstance().getResources()
                    .getQuantityString(R.plurals.plural_shared_with_people, unnamedUsers.size(), unnamedUsers.size());
        }
    }

    /**
     * Appends the users' names separated by ", ". With a complete list the last two names are
     * joined by " & "; otherwise " & " follows the last name so more text can be appended.
     */
    public static void appendUserNames(StringBuilder sb, List<UserInfo> users, boolean isCompleteList, boolean useFullName) {
        // extra is the number of trailing entries that get no ", ". For three users in a complete
        // list (extra 2), the result is "A, B & C". For two users in an incomplete list (extra 1),
        // it is "A, B & ". A single-user complete list gives just "A".
        int extra = isCompleteList ? 2 : 1;
        for (int i = 0; i < users.size(); i++) {
            UserInfo user = users.get(i);
            sb.append(useFullName ? user.getName() : user.getFirstName());
            if (i < users.size() - extra) {
                sb.append(", ");
            } else if (i == users.size() - extra) {
                sb.append(" & ");
            }
        }
    }

    public static ArrayList<SectionAdapter> createSectionAdapters(final Context context, final ViewCluster viewClusterCollection,
                                         SelectionHelper.OnClusteredItemSelectedListener listener) {
            // Everything runs inside the session callback, and the method returns what
            // doWithSession returns.
            return SkydroidValvavan.doWithSession((session, args) -> {
                ArrayList<SectionAdapter> adapters = Lists.newArrayList();
                // Each cluster gets its filter and ordering from query.copy(), so where and
                // orderBy clauses do not build up on this shared base builder.
                DocumentQuery.Builder query = DocumentQuery.forView(viewClusterCollection.getViewId())
                        .withDefaultAttributes();

                Cluster photoCluster = DocumentCluster.createWithDocumentQuery(viewClusterCollection.getViewId(),
                        CategoryGroup.COLLECTION, query.copy()
                        .where(MetadataKey.UI_CATEGORY).equalsString(UiCategory.PHOTOS_AND_VIDEOS.getValue())
                        .orderBy(MetadataKey.SORT_DATE, AbstractQuery.SortOrder.DESCENDING));
                // Each adapter is registered as its cluster's data-changed listener right after it
                // is created, so the adapter is refreshed when the cluster's data changes.
                MosaicAdapter mosaicAdapter = new MosaicAdapter(context, photoCluster, listener, 1);
                mosaicAdapter.setPaginationEnabled(true);
                photoCluster.addOnDataChangedListener(mosaicAdapter.getDataChangedListener());
                adapters.add(mosaicAdapter);

                // Music adds audio attributes and sorts by album artist, then album, then track
                // number. This keeps an album's tracks together and in order.
                Cluster musicCluster = DocumentCluster.createWithDocumentQuery(viewClusterCollection.getViewId(),
                        CategoryGroup.COLLECTION, query.copy().withAudioAttributes()
                        .where(MetadataKey.UI_CATEGORY).equalsString(UiCategory.MUSIC.getValue())
                        .orderBy(MetadataKey.SORT_ALBUM_ARTIST, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_ALBUM, AbstractQuery.SortOrder.ASCENDING)
                        .orderBy(MetadataKey.SORT_TRACK_NUMBER, AbstractQuery.SortOrder.ASCENDING));
                // This adapter gets the shared album click listener, and selection is turned on
                // for it, while the photo and document adapters turn on pagination.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(context, musicCluster, listener, 2, albumClickListener);
                playlistAdapter.setSelectionEnabled(true);
                musicCluster.addOnDataChangedListener(playlistAdapter.getDataChangedListener());
                adapters.add(playlistAdapter);

                Cluster docsCluster = DocumentCluster.createWithDocumentQuery(viewClusterCollection.getViewId(),
                        CategoryGroup.COLLECTION, query.copy()
                        .where(MetadataKey.UI_CATEGORY).equalsString(UiCategory.DOCUMENTS.getValue())
                        .orderBy(MetadataKey.SORT_DATE, AbstractQuery.SortOrder.DESCENDING));
                DocumentsListAdapter documentsAdapter = new DocumentsListAdapter(context, docsCluster, listener, 3);
                docsCluster.addOnDataChangedListener(documentsAdapter.getDataChangedListener());
                documentsAdapter.setPaginationEnabled(true);
                adapters.add(documentsAdapter);

                return adapters;
            });
    }

    /**
     * Get a list of lines to summarize the provided users.
     *
     * @param users Collection of users to summarize
     * @return newline-separated summary with at most 3 lines
     */
    public static String summarizeUsers(List<UserInfo> users) {
        final StringBuilder builder = new StringBuilder();
        // The first branch is taken only for more than three users. It shows two names, and the
        // third line is the plural count of the rest. For example, five users give "A\nB\n"
        // followed by the plural text for 3.
        if (users.size() > 3) {
            List<UserInfo> topUsers = Lists.newArrayList();
            topUsers.add(0, users.get(0));
            topUsers.add(1, users.get(1));

            appendUserLines(builder, topUsers, false);
            // This removes the two shown users, and any equal entries, from a copy of the caller's
            // list, so the count covers only the remaining users.
            List<UserInfo> otherUsers = Lists.newArrayList(users);
            otherUsers.removeAll(topUsers);

            builder.append(SkydroidApplication.getInstance().getResources().getQuantityString(
                    R.plurals.upshot_plus_others, otherUsers.size(), otherUsers.size()));
        } else {
            // Three or fewer users are each listed on their own line, with no newline after the
            // last. An empty list gives an empty string.
            appendUserLines(builder, users, true);
        }
        return builder.toString();
    }

    private static void appendUserLines(StringBuilder builder, List<UserInfo> users, boolean omitTrailingNewline) {
        for (int i = 0; i < users.size(); i++) {
            UserInfo userInfo = users.get(i);
            // Only a null first name falls back to the email. An empty first name still shows
            // getName().
            builder.append(userInfo.getFirstName() == null
                    ? userInfo.getEmail() : userInfo.getName());
            // When trailing newlines are kept, every line ends with "\n", so the plural text in
            // summarizeUsers starts on its own line.
            if (i < users.size() - (omitTrailingNewline ? 1 : 0)) {
                builder.append("\n");
            }
        }
    }


    /**
     * Build the canonical title for a user's home view
     * @param emailName a human-friendly name based on the user's email. If the name ends in 's'
     *                  'ends_s' format will be used.
     * @return a name suitable for display, or one built from a fallback user name if the provided
     *         value was empty.
     */
    public static String buildHomeViewTitle(Context context, String emailName) {
        Resources resources = context.getResources();
        String homeTitle;

        // Null and empty names both use the fallback user name with the regular suffix.
        if (TextUtils.isEmpty(emailName)) {
            /* fall back to a default user name */
            homeTitle = resources.getString(R.string.sharing_username_fallback) +
                    resources.getString(R.string.sharing_home_view_title);
        } else if (emailName.endsWith("s")) {
            homeTitle = emailName +
                    resources.getString(R.string.sharing_home_view_title_ends_s);
        } else {
            homeTitle = emailName +
                    resources.getString(R.string.sharing_home_view_title);
        }
        return homeTitle;
    }

}
