/*
 * Turns activity-feed clusters into the text shown on feed cards and builds the list adapters
 * behind those cards. describeActivity picks a sentence by activity type and fills it through
 * describeActor, describeChildren, describeCommenters, describeUserNames and describeRemoval.
 * Counts of files reach Android plural resources through describeFiles or describeFileCount, which
 * end in describeCategory and its two static category maps. User names come from the session's
 * user cache via loadSortedUsers and filterNamedUsers. createAdapter and createUploadOrCopyAdapter
 * choose an adapter by UI type or document category and wrap it in ExpandableCardAdapter, while
 * recordActivity builds a read context inside a session and records it on a background task.
 */
package com.valvavan.skydroid.activityfeed.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.activityfeed.adapter.CommentActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.CondensedActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.CondensedProgressActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.CreateLinkViewActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.RemoveUserActivityAdapter;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.model.UploadProgressInfo;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.documents.adapter.DocumentsListAdapter;
import com.valvavan.skydroid.music.adapter.PlaylistAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.UploadDuplicateDetectorWrapperAdapter;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.TypeFaces;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;
import valvavan.activityfeed.ActivityType;
import valvavan.fodos.TypeCategory;
import valvavan.views.ViewId;

/**
 * Every member of the class itself is static, so each caller shares the plural maps, the calendar,
 * the time format, the locale and the album click listener declared here.
 */
public class RecentActivityUtils {
    private static final String TAG = RecentActivityUtils.class.getSimpleName();

    /**
     * formatCountLabel compares the decimal length of a count against this. More than 5 characters
     * gets the fixed large-count label, and exactly 5 (one over 4) gets the thousands form.
     */
    private static final int DIGIT_LIMIT = 5;

    /**
     * Maps a document category to a plurals resource whose text has no count in it. describeFiles
     * reads it through describeCategory.
     */
    private static Map<TypeCategory, Integer> categoryPlurals = new HashMap<>();
    /**
     * Same keys as categoryPlurals, but each resource includes the count in its text.
     * describeFileCount reads it through describeCategory.
     */
    private static Map<TypeCategory, Integer> categoryCountPlurals = new HashMap<>();

    /**
     * The "h" and "a" pattern letters give the hour on a 12-hour clock followed by the AM/PM
     * marker, for example 3PM. The default locale is read once, when the class loads.
     */
    private static DateFormat timeFormat = new SimpleDateFormat("ha");
    /**
     * One shared instance. formatTimestamp calls setTime on it first and only then reads the
     * weekday, month, day and year, so those fields always belong to the date being formatted.
     */
    private static final Calendar calendar = Calendar.getInstance();

    static {
        // Both maps must be filled before any describe method runs. The static initializer runs
        // when the class loads, which guarantees that.
        categoryPlurals.put(TypeCategory.IMAGE, R.plurals.plural_photo);
        categoryPlurals.put(TypeCategory.MOVIE, R.plurals.plural_movie);
        categoryPlurals.put(TypeCategory.ARCHIVE, R.plurals.plural_archive);
        categoryPlurals.put(TypeCategory.AUDIO, R.plurals.plural_music);
        categoryPlurals.put(TypeCategory.DOCUMENT, R.plurals.plural_document);
        categoryPlurals.put(TypeCategory.TEXT, R.plurals.plural_plaintext);
        categoryPlurals.put(TypeCategory.PRESENTATION, R.plurals.plural_presentation);
        categoryPlurals.put(TypeCategory.SPREADSHEET, R.plurals.plural_spreadsheet);
        // UNKNOWN reuses the document wording. Categories with no key in either map, such as PDF,
        // are handled by the fallback in describeCategory.
        categoryPlurals.put(TypeCategory.UNKNOWN, R.plurals.plural_document);

        categoryCountPlurals.put(TypeCategory.IMAGE, R.plurals.plural_photo_count);
        categoryCountPlurals.put(TypeCategory.MOVIE, R.plurals.plural_movie_count);
        categoryCountPlurals.put(TypeCategory.ARCHIVE, R.plurals.plural_archive_count);
        categoryCountPlurals.put(TypeCategory.AUDIO, R.plurals.plural_music_count);
        categoryCountPlurals.put(TypeCategory.DOCUMENT, R.plurals.plural_document_count);
        categoryCountPlurals.put(TypeCategory.TEXT, R.plurals.plural_plaintext_count);
        categoryCountPlurals.put(TypeCategory.PRESENTATION, R.plurals.plural_presentation_count);
        categoryCountPlurals.put(TypeCategory.SPREADSHEET, R.plurals.plural_spreadsheet_count);
        categoryCountPlurals.put(TypeCategory.UNKNOWN, R.plurals.plural_document_count);
    }

    /**
     * Given an activity feed item, return a description of the kind of items
     * present in it.
     *
     * @param context the application context.
     * @param item the activity feed item.
     * @return a description of the child items, or an empty string if there are none.
     */
    public static String describeChildren(Context context, ActivityCluster item) {
        boolean isUnknown = item.isUnknownTypeCategory();
        TypeCategory documentCategory = item.getCategory();
        List<DocumentItem> children = item.getChildren();
        // The item itself must be non-null, because it is dereferenced above this check. A null
        // context, a null child list or an empty child list all give an empty string rather than a
        // zero-count phrase.
        if (children == null || context == null || children.isEmpty()) {
            return "";
        }
        // The count comes from childrenCount, not from the size of the list just checked. The list
        // only decides whether any description is produced at all.
        return describeFiles(context, documentCategory, item.childrenCount(), isUnknown);
    }

    /**
     * Given an activity feed item, return a description of the *full* number of
     * items that may be present in it. This number is based not on the actual
     * number of documents in the feed item, but on its estimated document count.
     *
     * @param context the application context.
     * @param item the activity feed item.
     * @return a description of the number of child items.
     */
    public static String describeChildCount(Context context, ActivityCluster item) {
        boolean isUnknown = item.isUnknownTypeCategory();
        TypeCategory documentCategory = item.getCategory();

        // This is the estimated document count, not the list of loaded children. An upload card
        // can therefore report more items than it currently holds.
        long count = item.getEstimatedDocCount();
        if (context == null || count <= 0) {
            return "";
        }
        // The long is narrowed to int because Android quantity strings take an int.
        return describeFileCount(context, documentCategory, (int)count, isUnknown);
    }

    /**
     * Helper method for describing a count of files using the appropriate
     * plurals resource.
     *
     * @param context the context.
     * @param documentCategory the category of the document.
     * @param count the count of files.
     * @param isUnknown is the category of the document unknown?
     * @return A description of the count of files.
     */
    public static String describeFiles(Context context, TypeCategory documentCategory,
            int count, boolean isUnknown) {
        Resources res = context.getResources();
        int viewCount = count;
        // A zero or negative count is raised to 1, so the singular form is chosen. For example, 0
        // becomes "1" with the singular wording instead of a plural with zero.
        if (viewCount <= 0) {
            viewCount = 1;
        }
        // An unknown category ignores documentCategory and uses the generic file plural.
        if (isUnknown) {
            return res.getQuantityString(R.plurals.plural_file, viewCount, viewCount);
        }
        return describeCategory(context, documentCategory, viewCount, categoryPlurals);
    }

    /**
     * Helper method for describing a count of files using the appropriate
     * plurals resource with the count included.
     *
     * @param context the context.
     * @param documentCategory the category of the document.
     * @param count the count of files.
     * @param isUnknown is the category of the document unknown?
     * @return A description of the count of files.
     */
    public static String describeFileCount(Context context, TypeCategory documentCategory,
            int count, boolean isUnknown) {
        Resources res = context.getResources();
        int viewCount = count;
        if (viewCount <= 0) {
            viewCount = 1;
        }
        if (isUnknown) {
            // This is the counted variant of the generic file wording, mirroring the unknown
            // branch in describeFiles.
            return res.getQuantityString(R.plurals.plural_file_count, viewCount, viewCount);
        }
        return describeCategory(context, documentCategory, viewCount, categoryCountPlurals);
    }

    /**
     * An internal method for choosing the correct plurals string for a count of
     * files.
     *
     * @param context the context.
     * @param documentCategory the category of the document.
     * @param count the count of files.
     * @param plurals a map to use to look up the categories.
     * @return A description of the count of files.
     */
    private static String describeCategory(Context context, TypeCategory documentCategory,
            int count, Map<TypeCategory, Integer> plurals) {
        Resources res = context.getResources();
        // The map passed in decides whether the text includes the number. Both maps share the same
        // keys.
        Integer messageId = plurals.get(documentCategory);
        if (messageId != null) {
            return res.getQuantityString(messageId, count, count);
        }
        // This runs for a category with no entry in the map, for example PDF. It uses the document
        // plural whichever map was passed.
        return res.getQuantityString(R.plurals.plural_document, count, count);
    }

    /**
     * Given a remaining number of seconds, where a negative number indicates that
     * the remaining time is still being calculated, return a string describing
     * this to the user.
     *
     * @param context the application context.
     * @param remainingSeconds the number of seconds left until completion.
     * @return a descriptive string of the remaining time.
     */
    public static String formatRemaining(Context context, long remainingSeconds) {
        Resources resources = context.getResources();
        StringBuilder frag = new StringBuilder();
        // A negative value means the estimate is not ready yet. The result is the "remaining"
        // template around the calculating text, with an ellipsis appended after the whole
        // sentence.
        if (remainingSeconds < 0) {
            frag.append(resources.getString(R.string.upload_progress_subtitle_remaining,
                    resources.getString(R.string.upload_progress_timestamp_calculating)));
            frag.append(resources.getString(R.string.ellipsis));
            return frag.toString();
        }
        StringBuilder frame = new StringBuilder();
        long OneMinuteInSeconds = TimeUnit.MINUTES.toSeconds(1);
        long OneHourInSeconds = TimeUnit.HOURS.toSeconds(1);
        // Integer division: 86399 seconds gives 0 days, while 86400 and above give the single
        // "more than a day" text, with no hours or minutes.
        long day = remainingSeconds / TimeUnit.DAYS.toSeconds(1);
        if (day > 0) {
            frame.append(resources.getString(R.string.upload_progress_timestamp_more_than_a_day));
        } else {
            // Whole hours only. For example, 5400 seconds gives 1, and "1 hour" is added to the
            // frame.
            long hours = remainingSeconds / OneHourInSeconds;
            if (hours > 0) {
                frame.append(resources.getQuantityString(R.plurals.upload_progress_timestamp_hour,
                                                         (int) hours, (int) hours));
            }
            // Minutes are only shown for estimates under two hours.
            if (hours < 2) {
                // Continuing the example, 5400 % 3600 = 1800 and 1800 / 60 = 30, so the frame
                // becomes "1 hour, 30 minutes". At 7300 seconds hours is 2, so this block is
                // skipped and only "2 hours" shows.
                long minutes = (remainingSeconds % OneHourInSeconds) / OneMinuteInSeconds;
                if (minutes > 0) {
                    if (!TextUtils.isEmpty(frame)) {
                        frame.append(", ");
                    }
                    frame.append(resources.getQuantityString(
                            R.plurals.upload_progress_timestamp_minute,
                            (int) minutes, minutes));
                } else if (TextUtils.isEmpty(frame)) {
                    frame.append(resources.getString(
                            R.string.upload_progress_timestamp_less_than_a_minute));
                }
            }
        }
        // Every non-negative path fills the same "remaining" template with whatever the frame
        // holds.
        frag.append(resources.getString(R.string.upload_progress_subtitle_remaining,
                frame.toString()));
        return frag.toString();
    }

    /**
     * Given a long count, return a string representation of that count for display
     * on the app. Counts of five digits are shown in thousands with the kilo symbol,
     * longer counts use a fixed label.
     *
     * @param context the application context.
     * @param count the count of items.
     * @return a stylized string representation of the count.
     */
    public static SpannableString formatCountLabel(Context context, long count) {
        // The number of characters in the decimal text stands in for the number of digits.
        String frag = String.valueOf(count);
        Resources res = context.getResources();
        int digits = frag.length();
        // Example: 123456 has 6 characters, more than 5, so it becomes the fixed large-count
        // label. 12345 has 5 characters and becomes the kilo form with 12345 / 1000 = 12. 1234
        // stays as written.
        if (digits > DIGIT_LIMIT) {
            frag = res.getString(R.string.upload_progress_count_six_digits);
        } else if (digits > DIGIT_LIMIT - 1) {
            frag = res.getString(R.string.upload_progress_count_kilos, count / 1000);
        }
        SpannableString stylized = new SpannableString(frag);
        // The kilo symbol is located in the final text, whichever branch produced it. Only its
        // first character, at indexOf, is shrunk to three quarters of the size, and the span flags
        // are 0.
        int kNotation = frag.indexOf(res.getString(R.string.upload_progress_kilos_symbol));
        if (kNotation != -1) {
            stylized.setSpan(new RelativeSizeSpan(3f/4f), kNotation, kNotation + 1, 0);
        }
        return stylized;
    }

    /**
     * Picks a text size in pixels from the count's character length, trading one dimension
     * resource for another as the count grows. String.valueOf never returns an empty string, so
     * the value set before the chain is always replaced.
     */
    public static float textSizeForDigits(Context context, long count) {
        String frag = String.valueOf(count);
        Resources res = context.getResources();
        float textSizePx = res.getDimension(R.dimen.textsize_four_fifth_up);
        int digits = frag.length();
        if (digits == 1) {
            textSizePx = res.getDimension(R.dimen.textsize_four_fifth_up);
        } else if (digits == 2) {
            textSizePx = res.getDimension(R.dimen.textsize_three_fifth_up);
        } else if (digits == 3) {
            textSizePx = res.getDimension(R.dimen.textsize_two_fifth_up);
        } else if (digits == 4) {
            textSizePx = res.getDimension(R.dimen.textsize_one_third_up);
        } else if (digits == 5) {
            textSizePx = res.getDimension(R.dimen.textsize_two_fifth_up);
        } else if (digits > 5) {
            textSizePx = res.getDimension(R.dimen.textsize_one_third_up);
        }
        return textSizePx;
    }

    public static String describeActivity(Context context, ActivityCluster item) {
        StringBuilder sb = new StringBuilder();
        // Activity types without a case leave the builder empty, so the method returns an empty
        // string for them.
        switch (item.getActivityType()) {
            // Copy clusters always use the "you added" sentence, without consulting describeActor.
            case COPY_DOCUMENT:
                sb.append(context.getResources().getString(
                        R.string.activity_you_added_to_valvavan,
                        RecentActivityUtils.describeChildren(context, item)));
                break;
            case DUPLICATE:
                // The child count only selects the plural form. The actor and the children
                // description are the format arguments.
                final int count = item.childrenCount();
                sb.append(context.getResources().getQuantityString(
                        R.plurals.activity_copy, count,
                        describeActor(context, item, true),
                        describeChildren(context, item)));
                break;
            case ADD_COMMENT:
                sb.append(context.getString(R.string.activity_commented,
                        describeCommenters(context, item),
                        describeChildren(context, item)));
                break;
            case RENAME_VIEW:
                // Old and new names both come from the activity context, so the sentence is
                // correct even if the collection is renamed again later.
                sb.append(context.getString(R.string.activity_rename,
                        describeActor(context, item, true),
                        item.getActivityContext().getPreviousName(),
                        item.getActivityContext().getCollectionName()));
                break;
            case ADD_USER:
                // Only when the current user received the invite and did not send it does control
                // fall through to the shared-documents wording below.
                if (item.isCurrentUserInitiator() || !item.isCurrentUserRecipient()) {
                    sb.append(context.getString(R.string.activity_invited,
                            describeActor(context, item, false),
                            describeUserNames(context, item)));
                    break;
                }
                // An invited recipient gets the shared documents description instead.
            case ADD_DOCUMENT:
            case SHARE:
                // Runs inside a session to read the cached view info. The result is true when the
                // view is known and shared, or when someone else started the activity.
                boolean isSpontaneousSending = SkydroidValvavan.doWithSession(
                        (session, args) -> {
                            ViewInfoItem viewInfo = session.getViewInfoCache()
                                    .getViewInfo(item.getViewId());
                            return (viewInfo != null && viewInfo.isShared())
                                    || !item.isCurrentUserInitiator();
                        }, new Object[0]);
                // The added-docs sentence is chosen only when the current user started the
                // activity and the view is not found as shared, which includes the case where the
                // cache has no view info.
                if (isSpontaneousSending || !item.isCurrentUserInitiator()) {
                    sb.append(context.getString(R.string.activity_shared_docs,
                            describeActor(context, item, true),
                            describeChildren(context, item)));
                } else {
                    sb.append(context.getString(R.string.activity_added_docs,
                            describeActor(context, item, true),
                            describeChildren(context, item)));
                }
                break;
            case PUBLISH_VIEW:
                // The same actor text feeds either sentence. Only the public flag of the
                // collection chooses between them.
                if (item.getActivityContext().isCollectionPublic()) {
                    sb.append(context.getString(R.string.activity_published,
                            describeActor(context, item, true)));
                } else {
                    sb.append(context.getString(R.string.activity_unpublished,
                            describeActor(context, item, true)));
                }
                break;
            case REMOVE_USER_FROM_VIEW:
                sb.append(describeRemoval(context, item));
                break;
            case UPLOAD:
                // Uses describeChildCount, so the sentence reflects the estimated total rather
                // than only the loaded children.
                sb.append(context.getResources().getString(R.string.activity_added,
                        describeChildCount(context, item)));
                break;
            case EDIT:
                if (item.isCurrentUserInitiator()) {
                    sb.append(context.getString(R.string.activity_you_edited,
                            describeChildren(context, item)));
                } else {
                    // The child count only selects the plural form.
                    int numChildren = item.childrenCount();
                    // The plural template is filled first. Its first character is then raised to
                    // upper case so the sentence starts with a capital whatever the description
                    // begins with.
                    char[] sentenceCased = context.getResources().getQuantityString(
                            R.plurals.activity_items_edited, numChildren,
                            describeChildren(context, item)).toCharArray();
                    sentenceCased[0] = Character.toUpperCase(sentenceCased[0]);
                    sb.append(new String(sentenceCased));
                }
                break;
            case ADD_LINK:
                // Link creation names the actor with the full name, like most document sentences
                // above.
                sb.append(context.getString(R.string.activity_created_link,
                        describeActor(context, item, true), describeChildren(context, item)));
                break;
        }
        return sb.toString();
    }

    /**
     * Given an activity feed item, return a description of the users added
     * into the feed item event.
     *
     * @param context the application context.
     * @param item the activity feed item.
     * @return a description of the added users.
     */
    public static String describeUserNames(Context context, ActivityCluster item) {
        // Recipients are joined with their last names included. An empty result means
        // joinUserNames produced no text.
        String userNames = joinUserNames(item.getRecipientUserIds(), true);
        if (TextUtils.isEmpty(userNames)) {
            // Fall back to a placeholder
            return context.getString(R.string.activity_user_placeholder_string);
        }
        return userNames;
    }

    /**
     * Given an activity feed item, return a description of the removal of
     * the item.
     *
     * @param context the application context.
     * @param item the activity feed item.
     * @return a description of the removal.
     */
    public static String describeRemoval(Context context, ActivityCluster item) {
        // Cases where the current user is the removed recipient are answered first. The user
        // removed themselves, either deleting or leaving, or someone else removed them. Every case
        // names the collection from the activity context.
        if (item.isCurrentUserRecipient()) {
            if (item.isCurrentUserInitiator()) {
                if (item.getActivityContext().isDeleted()) {
                    return context.getString(R.string.activity_you_deleted_loop,
                            item.getActivityContext().getCollectionName());
                } else {
                    return context.getString(R.string.activity_you_left_loop,
                            item.getActivityContext().getCollectionName());
                }
            }
            return context.getString(R.string.activity_you_were_removed,
                    item.getActivityContext().getCollectionName());
        }
        List<UserId> userIds = item.getRecipientUserIds();
        // Only users with a non-empty first name can be named, and they stay in first-name order.
        List<UserInfo> nameUsers = filterNamedUsers(loadSortedUsers(userIds));
        StringBuilder sb = new StringBuilder();
        if (!nameUsers.isEmpty()) {
            // Only the first named user appears by name. The rest are counted from the full id
            // list, named or not. For example, three ids give that first name followed by the
            // plural phrase for 2.
            sb.append(nameUsers.get(0).getFirstName());
            if (userIds.size() > 1) {
                sb.append(" & ");
                sb.append(
                        context.getResources().getQuantityString(
                                R.plurals.plural_other_people, userIds.size() - 1, userIds.size() - 1));
            }
        } else {
            // No one has a usable first name, so the sentence counts every recipient id.
            sb.append(context.getResources().getQuantityString(
                    R.plurals.plural_people, userIds.size(), userIds.size()));
        }
        return context.getString(R.string.activity_user_left_loop,
                sb.toString(), item.getActivityContext().getCollectionName());
    }

    private static String describeCommenters(Context context, ActivityCluster item) {
        // The sentence is built from initiator ids, so the count of others is that list's size
        // minus one.
        List<UserId> actorUserIds = item.getInitiatorUserIds();
        // There's only one commenter, so just return the name directly.
        if (actorUserIds.size() == 1) {
            // A single commenter gets the same wording as any other actor: "you", their full name,
            // or the placeholder.
            return describeActor(context, item, true);
        }
        StringBuilder description = new StringBuilder();
        // The current user is one of the commenters.
        if (item.isCurrentUserInitiator()) {
            // For example, three initiators including the current user give "you" text, " & ", and
            // the plural phrase for 2.
            description.append(context.getString(R.string.activity_you));
            description.append(" & ");
            description.append(
                    context.getResources().getQuantityString(
                            R.plurals.plural_other_people, actorUserIds.size() - 1, actorUserIds.size() - 1));
        } else {
            // Otherwise name the initiating user first.
            description.append(describeActor(context, item, true));
            description.append(" & ");
            description.append(
                    context.getResources().getQuantityString(
                            R.plurals.plural_other_people, actorUserIds.size() - 1, actorUserIds.size() - 1));
        }
        return description.toString();
    }

    private static String joinUserNames(List<UserId> userIds, boolean includeLastName) {
        String actorsDescription;
        // First, get the user info objects and sort them by first name.
        List<UserInfo> users = loadSortedUsers(userIds);
        List<UserInfo> nameUsers = filterNamedUsers(users);
        StringBuilder sb = new StringBuilder();
        // There is a reasonable user name for every user in this action
        if (nameUsers.size() == users.size()) {
            // Every user is named, so the full list is joined. An empty id list also lands here,
            // because 0 equals 0, and describeUserNames supplies a placeholder if that gives empty
            // text.
            CollectionUtils.appendUserNames(sb, users, true, includeLastName);
            actorsDescription = sb.toString();
        } else if (!nameUsers.isEmpty()) {
            // There are some users with known names, and some without
            List<UserInfo> unnamedUsers = Lists.newArrayList(users);
            // removeAll matches by UserInfo equality, leaving only users without a first name.
            // Their count follows the joined names.
            unnamedUsers.removeAll(nameUsers);
            CollectionUtils.appendUserNames(sb, nameUsers, false, includeLastName);
            sb.append(SkydroidApplication.getInstance().getResources().getQuantityString(
                    R.plurals.plural_other_people, unnamedUsers.size(), unnamedUsers.size()));
            actorsDescription = sb.toString();
        } else {
            // If there are no users with known names, just append the count of others.
            List<UserInfo> unnamedUsers = Lists.newArrayList(users);
            // Here nameUsers is empty, so nothing is removed and the count covers every user.
            unnamedUsers.removeAll(nameUsers);
            actorsDescription = SkydroidApplication.getInstance().getResources().getQuantityString(
                    R.plurals.plural_other_people, unnamedUsers.size(), unnamedUsers.size());
        }
        return actorsDescription;
    }

    private static List<UserInfo> loadSortedUsers(List<UserId> userIds) {
        // The cache lookup and the sort run inside a session callback. The sorted list is returned
        // to the caller.
        return SkydroidValvavan.doWithSession(
                (session, args) -> UserInfoCache.sortUsersByFirstName(session.getUserInfoCache().get(userIds)),
                new Object[0]
        );
    }

    /**
     * Keeps users whose first name is neither null nor empty, in their original order. The result
     * is a new list, and the input is not changed.
     */
    private static List<UserInfo> filterNamedUsers(List<UserInfo> allUsers) {
        List<UserInfo> sortedUsers = Lists.newArrayList();
        for (UserInfo user : allUsers) {
            if (!TextUtils.isEmpty(user.getFirstName())) {
                sortedUsers.add(user);
            }
        }
        return sortedUsers;
    }

    public static String describeActor(Context context, ActivityCluster item, boolean includeLastName) {
        // The checks run in order. The current user is always "you", even when a real initiator is
        // present.
        if (item.isCurrentUserInitiator()) {
            return context.getString(R.string.activity_you);
        } else if (item.hasRealInitiator()) {
            // includeLastName chooses the full name or only the first name. Invite sentences pass
            // false.
            return includeLastName ? item.getInitiatorUser().getName(): item.getInitiatorUser().getFirstName();
        } else {
            return context.getString(R.string.activity_user_placeholder_string_capital);
        }
    }

    /**
     * Renders a timestamp that grows coarser with age: relative minutes or hours for today, a
     * weekday this week, month/day otherwise, plus the year beyond twelve months. A null date
     * gives the unknown text.
     */
    public static String formatTimestamp(Date itemDate) {
        SkydroidApplication app = SkydroidApplication.getInstance();
        Resources res = app.getResources();
        String timestampText;
        if (itemDate != null) {
            calendar.setTime(itemDate);
            long now = System.currentTimeMillis();
            if (DocumentItemHelper.isReallyToday(itemDate, true)) {
                // Elapsed whole minutes. A date in the future gives a value of 0 or less and is
                // reported as just now.
                long m = ((now - itemDate.getTime()) / 1000) / 60;
                if (m <= 0) {
                    timestampText = res.getString(R.string.activity_feed_just_now);
                } else if (m <= 30) {
                    timestampText = res.getString(R.string.activity_feed_timestamp_min, m);
                } else if (m <= 45) {
                    timestampText = res.getString(R.string.activity_feed_timestamp_min, 30);
                } else if (m <= 90) {
                    timestampText = res.getString(R.string.activity_feed_timestamp_hour, 1);
                } else if (m <= 90 + 60) {
                    timestampText = res.getString(R.string.activity_feed_timestamp_hour, 2);
                } else {
                    timestampText = timeFormat.format(itemDate);
                }
            } else if (DocumentItemHelper.isThisWeek(itemDate)) {
                // The short weekday name comes from the shared calendar, set above, in the locale
                // captured by getLocale.
                timestampText = calendar.getDisplayName(
                        Calendar.DAY_OF_WEEK, Calendar.SHORT, getLocale());
            } else { // Display month/day, plus the year when older than twelve months
                StringBuilder sb = new StringBuilder();
                // Calendar.MONTH counts from zero, so 1 is added. For example, March 5 prints as
                // 3/5.
                sb.append(calendar.get(Calendar.MONTH) + 1);
                sb.append("/");
                sb.append(calendar.get(Calendar.DAY_OF_MONTH));
                // The year is added only when the date is outside the last twelve months, for
                // example 3/5/ followed by the year.
                if (!DocumentItemHelper.isLastTwelveMonths(itemDate)) {
                    sb.append("/");
                    sb.append(calendar.get(Calendar.YEAR));
                }
                timestampText = sb.toString();
            }
        } else {
            timestampText = res.getString(R.string.unknown);
        }
        return timestampText;
    }

    public static void applySubtitle(final Context context, final TextView view,
            final ActivityCluster item) {
        // Missing inputs leave the view untouched instead of failing.
        if (context == null || view == null || item == null) {
            return;
        }
        StringBuilder subtitleText = new StringBuilder();
        String timeStampString = formatTimestamp(item.getTimestamp());
        // Measured on the timestamp alone. Because the timestamp is appended first, at offset 0,
        // the range passed to setSmallRange below lies inside that prefix of the subtitle.
        int smallestLength = TypeFaces.leadingLength(timeStampString);
        subtitleText.append(timeStampString);
        switch (item.getActivityType()) {
            case SHARE:
                // Only a share started by the current user gets the separator and the new-loop
                // text. Other shares show the timestamp alone.
                if (item.isCurrentUserInitiator()) {
                    subtitleText.append(" ");
                    subtitleText.append(context.getString(R.string.dot_separator));
                    subtitleText.append(" ");
                    subtitleText.append(context.getString(R.string.activity_new_loop));
                }
                break;
            case ADD_USER:
                subtitleText.append(" ");
                subtitleText.append(context.getString(R.string.dot_separator));
                subtitleText.append(" ");
                // Mirrors the ADD_USER test in describeActivity: an invite the current user
                // received but did not send shows the new-loop text instead of the context title.
                if (item.isCurrentUserInitiator() || !item.isCurrentUserRecipient()) {
                    subtitleText.append(item.getContextTitle());
                } else {
                    subtitleText.append(context.getString(R.string.activity_new_loop));
                }
                break;
            case RENAME_VIEW:
            case PUBLISH_VIEW:
                subtitleText.append(" ");
                subtitleText.append(context.getString(R.string.dot_separator));
                subtitleText.append(" ");
                subtitleText.append(item.getContextTitle());
                break;
            case EDIT:
                // Edits by the current user keep the bare timestamp. Edits by others add the
                // editors, described through describeCommenters.
                if (!item.isCurrentUserInitiator()) {
                    subtitleText.append(" ");
                    subtitleText.append(context.getString(R.string.dot_separator));
                    subtitleText.append(" ");
                    subtitleText.append(context.getString(R.string.activity_by_string,
                            describeCommenters(context, item)));
                }
                break;

            case UPLOAD:
                // append upload source
                Optional<UploadProgressInfo> optProgressInfo = item.getUploadProgress();
                String progressMsg = null;
                // The instance name is the upload source only when progress information is
                // present. Otherwise null is passed, which selects the fallback wording.
                if (optProgressInfo.isPresent()) {
                    UploadProgressInfo progressInfo = optProgressInfo.get();
                    progressMsg = progressInfo.getInstanceName();
                }

                boolean isLocal = item.isFromThisDevice();
                subtitleText.append(" ");
                subtitleText.append(context.getString(R.string.dot_separator));
                subtitleText.append(" ");
                subtitleText.append(describeUploadSource(context, progressMsg, isLocal));
                break;
            default:
                break;
        }
        // The full subtitle is set on the view here. The two numbers only mark the timestamp part.
        TypeFaces.setSmallRange(view,
                subtitleText.toString(),
                smallestLength,
                timeStampString.length());
    }

    @NonNull
    public static String describeUploadSource(final Context context,
                                              @Nullable String source,
                                              final boolean isLocal) {
        String srcMessage;
        // Four outcomes: a named source from this device, a named source elsewhere, this device
        // with no name (the device text fills the slot), and no name from elsewhere (the
        // unknown-source text). The result is never null.
        if (source != null) {
            if (isLocal) {
                srcMessage = context.getResources().getString(
                        R.string.upload_progress_subtitle_from_this,
                        source);
            } else {
                srcMessage = context.getResources().getString(
                        R.string.upload_progress_subtitle_from, source);
            }
        } else {
            if (isLocal) {
                srcMessage = context.getResources().getString(
                        R.string.upload_progress_subtitle_from_this,
                        context.getResources().getString(R.string.device_text));
            } else {
                srcMessage = context.getResources().getString(
                        R.string.upload_progress_subtitle_from_unknown);
            }
        }
        return srcMessage;
    }
    /**
     * Create a ExpandableCardAdapter that wraps an upload or copy ActivityCluster.
     */
    public static ExpandableCardAdapter createUploadOrCopyAdapter(final Context context,
            final ActivityCluster activityCluster, final int resourceId,
            final SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
            final ExpandableCardAdapter.OnAdapterExpandedListener expandedListener) {
        // Any cluster that is neither a copy type nor an upload cluster is rejected before an
        // adapter is built.
        if (!ActivityCluster.isCopyType(activityCluster.getActivityType()) &&
            !ActivityCluster.isUploadCluster(activityCluster)) {
            throw new IllegalArgumentException("This adapter is only used for upload + "
                    + "copydoc activity clusters");
        }
        AbstractDataArrayAdapter baseAdapter = createCategoryAdapter(context, activityCluster,
                clusteredItemSelectedListener, resourceId);

        // Only uploads get the duplicate-detector wrapper. It wraps the category adapter before
        // the expandable wrapper, so the card sees the filtered adapter.
        if (activityCluster.getActivityType() == ActivityType.UPLOAD) {
            baseAdapter = new UploadDuplicateDetectorWrapperAdapter(
                    baseAdapter);
        }
        return ExpandableCardAdapter.wrapAlwaysExpandable(baseAdapter,
                expandedListener);
    }

    public static AbstractDataArrayAdapter createAdapter(final Context context,
            final ActivityCluster item,
            SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
            final int resourceId,
            final ExpandableCardAdapter.OnAdapterExpandedListener contentExpandedListener,
            final ExpandableCardAdapter.OnAdapterExpandedListener condensedExpandedListener) {
        AbstractDataArrayAdapter adapter = null;
        // The cluster's UI type picks the factory. Condensed expandable and progress cards get the
        // condensed listener, plain condensed cards get none, and content and comment cards get
        // the content listener. If the UI type matches no case, the adapter stays null.
        switch (item.getUiType()) {
            case CONDENSED_EXPANDABLE: {
                adapter = createCondensedAdapter(context, item, condensedExpandedListener,
                        resourceId);
                break;
            }
            case CONDENSED_PROGRESS: {
                adapter = RecentActivityUtils.createCondensedProgressAdapter(context, item,
                        condensedExpandedListener, resourceId);
                break;
            }
            case CONDENSED: {
                adapter = RecentActivityUtils.createCondensedAdapter(context, item,
                        null, resourceId);
                break;
            }
            case CONTENT: {
                adapter = RecentActivityUtils.createContentAdapter(context, item,
                        clusteredItemSelectedListener, resourceId, contentExpandedListener);
                break;
            }
            case CONDENSED_PASSIVE: {
                adapter = new RemoveUserActivityAdapter(context, item, resourceId);
                break;
            }
            case CONDENSED_PASSIVE_WITH_ACTIONS: {
                adapter = new CreateLinkViewActivityAdapter(context, item, resourceId);
                break;
            }
            case COMMENT: {
                adapter = RecentActivityUtils.createCommentAdapter(context, item,
                        clusteredItemSelectedListener, resourceId, contentExpandedListener);
                break;
            }
        }
        return adapter;
    }

    /**
     * Create a default condensed adapter that wraps the ActivityCluster.
     */
    public static AbstractDataArrayAdapter createCondensedAdapter(final Context context,
            final ActivityCluster item,
            final ExpandableCardAdapter.OnAdapterExpandedListener onAdapterExpandedListener,
            final int resourceId) {
        // Thin factory kept next to its progress sibling, so createAdapter can pick either by UI
        // type.
        return new CondensedActivityAdapter(context, item, onAdapterExpandedListener, resourceId);
    }

    public static AbstractDataArrayAdapter createCondensedProgressAdapter(final Context context,
            final ActivityCluster item,
            final ExpandableCardAdapter.OnAdapterExpandedListener onAdapterExpandedListener,
            final int resourceId) {
        // Same arguments as createCondensedAdapter, but builds the progress variant for clusters
        // still uploading.
        return new CondensedProgressActivityAdapter(context, item, onAdapterExpandedListener,
                resourceId);
    }

    public static ExpandableCardAdapter createContentAdapter(final Context context,
            final ActivityCluster item,
            SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
            final int resourceId,
            final ExpandableCardAdapter.OnAdapterExpandedListener onAdapterExpandedListener) {
        // Create the base adapter that filters based on category.
        AbstractDataArrayAdapter baseAdapter = createCategoryAdapter(context, item,
                clusteredItemSelectedListener, resourceId);
        // Wrap it with ExpandableCardAdapter
        ExpandableCardAdapter listWrapper = ExpandableCardAdapter.wrapWithListener(baseAdapter,
                onAdapterExpandedListener);
        // Set context row if necessary
        listWrapper.setContextRowVisible(item.isSharedFromOtherView());
        return listWrapper;
    }

    public static ExpandableCardAdapter createCommentAdapter(final Context context,
            final ActivityCluster item,
            final SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
            final int resourceId,
            final ExpandableCardAdapter.OnAdapterExpandedListener contentExpandedListener) {

        // Create the adapter.
        CommentActivityAdapter baseAdapter = new CommentActivityAdapter(context, item,
                clusteredItemSelectedListener, resourceId);
        // Wrapped as expanded-only and then forced open. Comment cards therefore start expanded,
        // unlike content cards.
        ExpandableCardAdapter listWrapper = ExpandableCardAdapter.wrapExpandedOnly(baseAdapter,
                contentExpandedListener);
        // Comments are always expanded.
        listWrapper.setExpanded(true);
        // Set context row if necessary
        listWrapper.setContextRowVisible(item.isSharedFromOtherView());
        return listWrapper;
    }

    /**
     * A single listener shared by every playlist adapter built in createCategoryAdapter. It finds
     * its activity through the clicked view's context at click time.
     */
    private static PlaylistAdapter.OnAlbumClickListener albumClickListener =
            new PlaylistAdapter.OnAlbumClickListener() {
                @Override
                public void onAlbumClick(View view, DocumentItem docItem) {
                    Context context = view.getContext();
                    // Acts only when hosted in MainActivity and the item is audio. Any other click
                    // does nothing.
                    if (context instanceof MainActivity) {
                        if (docItem instanceof AudioDocumentItem) {
                            ViewId viewId = docItem.getViewId();
                            // Albums in the home view open by album artist, others by their view.
                            if (viewId.equals(SkydroidSettings.getInstance().getHomeViewId())) {
                                ((MainActivity) context).showMusic(
                                        ((AudioDocumentItem) docItem).getSortAlbumArtist());
                            } else {
                                ((MainActivity) context).showCollectionById(docItem.getViewId());
                            }
                        }
                    }
                }
            };

    private static AbstractDataArrayAdapter createCategoryAdapter(final Context context,
            final ActivityCluster item,
            final SelectionHelper.OnClusteredItemSelectedListener clusteredItemSelectedListener,
            final int resourceId) {
        AbstractDataArrayAdapter baseAdapter = null;
        // Audio goes to a playlist, images and movies to a mosaic, and document-like types,
        // including PDF, to a document list. UNKNOWN and any other category also fall back to the
        // mosaic.
        switch (item.getCategory()) {
            case AUDIO: {
                baseAdapter = new PlaylistAdapter(context, item, clusteredItemSelectedListener,
                        resourceId, albumClickListener);
                break;
            }
            case IMAGE:
            case MOVIE: {
                baseAdapter = new MosaicAdapter(context, item, clusteredItemSelectedListener,
                        resourceId);
                break;
            }
            case DOCUMENT:
            case ARCHIVE:
            case TEXT:
            case PRESENTATION:
            case SPREADSHEET:
            case PDF:
                baseAdapter = new DocumentsListAdapter(context, item,
                        clusteredItemSelectedListener, resourceId);
                break;
            case UNKNOWN: {
                baseAdapter = new MosaicAdapter(context, item, clusteredItemSelectedListener,
                        resourceId);
                break;
            }
            default: {
                baseAdapter = new MosaicAdapter(context, item, clusteredItemSelectedListener,
                        resourceId);
            }
        }
        return baseAdapter;
    }

    /**
     * Background task that records one document read. The item and read context are fixed when it
     * is constructed.
     */
    private static final class AddDocumentItemToRecentsActivity
            extends SkydroidAsyncTask {
        private DocumentItem item;
        private ActivityContext.Read read;

        public AddDocumentItemToRecentsActivity(DocumentItem item,
                                                ActivityContext.Read act) {
            super();
            this.item = item;
            this.read = act;
        }

        @Override
        protected Object doInBackgroundWithValvavan(SkydroidValvavan upt, Object[] args) {
            // The framework's argument array is cast to Void[], which matches the empty Void array
            // that recordActivity passes to execute.
            return addToRecents(upt, (Void[]) args);
        }

        protected Void addToRecents(SkydroidValvavan valvavan,
                                    Void... params) {
            // Records the read under the item's own view id, together with the read context built
            // by createReadContext.
            valvavan.getOperationsManager().recordDocumentRead(item,
                    item.getViewId(),
                    read);
            return null;
        }
    }

    /**
     * Captured once when the class loads. Later changes to the default locale are not seen by
     * getLocale or the weekday names.
     */
    private static Locale locale = Locale.getDefault();

    public static Locale getLocale() {
        return locale;
    }

    private static ActivityContext.Read createReadContext(DocumentItem item,
                                                        ActivityContext.DateFilter dateWrapper,
                                                        ActivityContext.GeoFilter geoWrapper,
                                                        ActivityContext.FileTypeFilter fileTypeWrapper,
                                                        ActivityContext.SourceFilter sourceWrapper,
                                                        String tzid,
                                                        SkydroidValvavan upt,
                                                        final Object[] args) {
        // The item's type category is converted to a file category, and the four filters and the
        // time zone id are passed through to the session's context factory.
        return upt.getActivityContextFactory()
                .createRead(ActivityContext.toFileCategory(item.getTypeCategory()),
                        dateWrapper,
                        geoWrapper,
                        fileTypeWrapper,
                        sourceWrapper,
                        tzid);
    }

    /**
     * Records a read of the item under its own view as recent activity, in the background.
     */
    public static void recordActivity(final DocumentItem item,
                                      final ActivityContext.DateFilter dateWrapper,
                                      final ActivityContext.GeoFilter geoWrapper,
                                      final ActivityContext.FileTypeFilter fileTypeWrapper,
                                      final ActivityContext.SourceFilter sourceWrapper,
                                      final String tzid) {
        // The read context must be created inside a session because it needs the session's
        // factory. The recording itself happens later, on the background task.
        SkydroidValvavan.doWithSession((upt, args) -> {
            ActivityContext.Read read = createReadContext(item, dateWrapper, geoWrapper,
                    fileTypeWrapper, sourceWrapper, tzid, upt, args);
            // A new task is started for each call. Nothing waits for it, and the method returns
            // before the read is recorded.
            new AddDocumentItemToRecentsActivity(item, read).execute(new Void[0]);
            return null;
        });
    }

    @Deprecated
    public static final void applyLegacyFilters(DocumentItem item,
                                                ActivityContext.DateFilter dateWrapper,
                                                ActivityContext.GeoFilter geoWrapper,
                                                ActivityContext.FileTypeFilter fileTypeWrapper,
                                                ActivityContext.SourceFilter sourceWrapper,
                                                String tzid) {
    }
}
