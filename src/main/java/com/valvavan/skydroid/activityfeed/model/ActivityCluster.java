/*
 * Models one activity-feed entry built from an ActivityQueryResult. fromQueryResult resolves the
 * view, asks the session whether the current user is an initiator or a recipient, and wraps the
 * activity's content query in an ActivityFeedQueryProxy before running the constructor. The
 * activity type then drives most behaviour: getUiType picks the row style, shouldDisplay filters
 * clusters, getResultsComparator orders child documents, and only CONDENSED rows close their
 * subscription. On refresh, updateFrom copies counts and queries from a newer cluster and sets
 * needsReplace, so the next upload merge replaces children instead of merging. withCategory makes
 * a copy limited to one UI category.
 */
package com.valvavan.skydroid.activityfeed.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.valvavan.data.QuerySupplier;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.analytics.ActivityFeedAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.ActivityFeedQueryProxy;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.util.DocumentItemComparator;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import valvavan.UserId;
import valvavan.activityfeed.ActivityId;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.activityfeed.ActivityType;
import valvavan.comment.CommentQuery;
import valvavan.document.DocumentResult;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.UiCategory;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.upload.UploadProgressQueryResult;
import valvavan.views.ViewId;

/**
 * A cluster of recent activity events. For example, multiple uploads to the same collection, around
 * the same time frame, would be represented by a single ActivityCluster, which would combine
 * information about the uploaded documents with information about the initiator, the location and
 * time at which the action took place, and the number of items involved.
 */
public final class ActivityCluster extends Cluster {

    private static final String LOG_TAG = "ActivityCluster";

    /**
     * LOAD_PAGE_SIZE equals DEFAULT_PAGE_SIZE (20) and is the only value subscriptionLimitFor
     * returns.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int LOAD_PAGE_SIZE = DEFAULT_PAGE_SIZE;
    /**
     * Sentinel used when an activity has no initiators; isValidUser rejects it, so loadExtraData
     * skips the user lookup for such clusters.
     */
    private static final UserId NO_USER_ID = UserId.fromLong(0L);
    /**
     * Condensed activities are groups of activities in the feed that don't have independent content
     * associated with them, but rather have their information condensed into their header
     */
    private static final Set<ActivityType> CONDENSED_TYPES = Sets
            .newHashSet(ActivityType.ADD_USER, ActivityType.RENAME_VIEW, ActivityType.PUBLISH_VIEW,
                    ActivityType.SHARE, ActivityType.REMOVE_USER_FROM_VIEW, ActivityType.ADD_LINK);

    /**
     * Copy and duplicate activities map to UiType.CONDENSED_EXPANDABLE, the first check in
     * getUiType.
     */
    private static final Set<ActivityType> COPY_TYPES = Sets
            .newHashSet(ActivityType.COPY_DOCUMENT, ActivityType.DUPLICATE);

    /**
     * Uploads map to UiType.CONDENSED_PROGRESS in getUiType.
     */
    private static final Set<ActivityType> UPLOAD_TYPES = Sets.newHashSet(ActivityType.UPLOAD);

    /**
     * RENAME_VIEW and PUBLISH_VIEW are also in CONDENSED_TYPES; together with READ these render as
     * UiType.CONDENSED, whose subscription is closed once results arrive.
     */
    private static final Set<ActivityType> BROWSE_TYPES = Sets
            .newHashSet(ActivityType.READ, ActivityType.RENAME_VIEW, ActivityType.PUBLISH_VIEW);

    private final ActivityId activityId;
    /**
     * First entry of initiatorUserIds, or NO_USER_ID when the list is empty.
     */
    private final UserId initiatorUserId;
    // The initiator user id here may be NO_USER_ID, so will have to do a bunch of checks to see if
    // initiator user is valid or not
    private final List<UserId> initiatorUserIds;
    private final ActivityType activityType;
    private final ActivityClusterContext activityContext;
    private final ViewId viewId;
    private final List<UserId> recipientUserIds;
    /**
     * True only when the session's instance id matches the initiator instance id stored in
     * activityContext; fixed at construction.
     */
    private final boolean fromThisDevice;
    // Estimated number of documents that this activity is associated with
    private long estimatedDocCount;
    /**
     * Number of duplicated documents from the query result; hasTotalCount treats any value above
     * zero as present.
     */
    private long totalCount;
    private boolean currentUserInitiator;
    private boolean currentUserRecipient;
    private Date timestamp;
    /**
     * Kept so withCategory can build per-category content queries; replaced by updateTimestampFrom
     * when a refresh brings a different timestamp.
     */
    private ActivityQueryResult queryResult;
    /**
     * Filled by loadExtraData, first from the cache lookup's return value and later by its
     * listener; stays null when there is no valid initiator.
     */
    @Nullable private UserInfo initiatorUser;
    private UploadProgressInfo uploadProgress;
    private TypeCategory typeCategory;
    /**
     * Built lazily by the first getResultsComparator call and reused afterwards.
     */
    @Nullable private Ordering<DocumentItem> resultsOrdering;
    private CommentQuery.Builder commentQueryBuilder;

    /**
     * Set by updateFrom and consumed by the next mergeNewResults of an UPLOAD activity, which then
     * replaces the children and clears it.
     */
    private boolean needsReplace;
    /**
     * Both suppliers are set only for UPLOAD activities and are null otherwise, so their getters
     * are nullable.
     */
    private QuerySupplier<AbstractQuery<UploadProgressQueryResult>> uploadProgressQuery;
    private QuerySupplier<AbstractQuery<DocumentQueryResult>> documentQuery;

    /**
     * The view id passed here goes to both the superclass and the field.
     */
    private ActivityCluster(ActivityQueryResult queryResult, ViewId viewId,
            boolean isCurrentUserInitiator, boolean isCurrentUserRecipient, QueryProxy queryProxy) {
        // The superclass receives CategoryGroup.ACTIVITY, while getCategoryGroup below derives the
        // group from typeCategory instead.
        super(viewId, CategoryGroup.ACTIVITY, queryProxy);

        this.queryResult = queryResult;
        activityId = queryResult.getActivityId();
        // Date(long) reads the value as milliseconds since the epoch.
        timestamp = new Date(queryResult.getTimestamp());
        initiatorUserIds = queryResult.getInitiators();
        initiatorUserId =
                initiatorUserIds.isEmpty() ? NO_USER_ID : initiatorUserIds.get(0);
        activityType = queryResult.getActivityType();
        // typeCategory is what getCategoryGroup switches on; updateFrom may replace it with a
        // refreshed cluster's category.
        typeCategory = TypeCategory.fromFileCategory(queryResult.getFileCategory());
        this.viewId = viewId;
        // The context reads the same result; its initiator instance id is compared with the
        // session below to set fromThisDevice.
        activityContext = new ActivityClusterContext(queryResult);
        recipientUserIds = queryResult.getRecipients();
        // estimatedDocCount drives shouldDisplay: a value of zero or less hides clusters that are
        // neither uploads nor condensed types.
        estimatedDocCount =
                queryResult
                        .getNumberOfDocuments(null);
        totalCount = queryResult.getNumberOfDuplicatedDocuments();
        if (queryResult.getActivityType() == ActivityType.UPLOAD) {
            uploadProgressQuery = queryResult.getUploadProgressQuerySupplier();
            documentQuery =
                    queryResult
                            .getContentQuerySupplier(Integer.MAX_VALUE);
        } else {
            uploadProgressQuery = null;
            documentQuery = null;
        }

        currentUserInitiator = isCurrentUserInitiator;
        currentUserRecipient = isCurrentUserRecipient;
        // Asks the current session whether it is the app instance that recorded the activity.
        Boolean sameInstance = SkydroidValvavan.doWithSession((session, args) -> {
            return session.getInstanceId().equals(activityContext.getInitiatorInstanceId());
        }, new Object[0]);
        // A null result from doWithSession counts as not from this device.
        fromThisDevice = sameInstance != null ? sameInstance : false;

        commentQueryBuilder = queryResult.getCommentQuery();
    }

    /**
     * Resolves the view, works out the current user's roles, and builds the content query proxy
     * with the type's subscription limit before calling the constructor.
     */
    public static ActivityCluster fromQueryResult(final ActivityQueryResult queryResults) {

        ViewId foundViewId = queryResults.getViewId();
        // Activities that carry no view id are attributed to the home view from settings.
        final ViewId viewId = foundViewId != null ? foundViewId : SkydroidSettings.getInstance().getHomeViewId();

        ActivityType activityType = queryResults.getActivityType();

        // Stays true if the session check below throws; the failure is only logged.
        boolean isCurrentUserInitiator = true;
        try {
            isCurrentUserInitiator = SkydroidValvavan.doWithSessionOrThrow((session, args) -> {
                return queryResults.getInitiators().contains(session.getUserId());
            }, new Object[0]);
        } catch (Exception e) {
            UpLog.warn(LOG_TAG, "Failed to check if current user is initiator", e);
        }

        // Example: when the initiator check failed, isCurrentUserInitiator is still true, so this
        // starts false and changes only if the recipient check succeeds.
        boolean isCurrentUserRecipient = !isCurrentUserInitiator; // assume the opposite to make
        // sure we include the recipient if
        // we're unable to check
        try {
            isCurrentUserRecipient = SkydroidValvavan.doWithSessionOrThrow((session, args) -> {
                return queryResults.getRecipients().contains(session.getUserId());
            }, new Object[0]);
        } catch (Exception e) {
            UpLog.warn(LOG_TAG, "Failed to check if current user is recipient", e);
        }

        // The proxy's paging limit comes from subscriptionLimitFor, not from the Integer.MAX_VALUE
        // argument given to the supplier.
        QuerySupplier<AbstractQuery<DocumentQueryResult>> query =
                        queryResults.getContentQuerySupplier(Integer.MAX_VALUE);
        QueryProxy<DocumentItem, ? extends DocumentResult>
                queryProxy =
                new ActivityFeedQueryProxy<>(query, createConverter(viewId),
                        subscriptionLimitFor(activityType, isCurrentUserInitiator,
                                isCurrentUserRecipient));
        return new ActivityCluster(queryResults, viewId, isCurrentUserInitiator,
                isCurrentUserRecipient, queryProxy);
    }

    @Nullable public QuerySupplier<AbstractQuery<UploadProgressQueryResult>> getUploadProgressQuery() {
        return uploadProgressQuery;
    }

    @Nullable public QuerySupplier<AbstractQuery<DocumentQueryResult>> getDocumentQuery() {
        return documentQuery;
    }

    /**
     * Requests to close are ignored for every UI type except CONDENSED, which delegates to the
     * superclass.
     */
    @Override public void closeSubscription() {
        // Only close the subscription for condensed activities
        if (this.getUiType() == UiType.CONDENSED) {
            super.closeSubscription();
        }
    }

    public boolean hasTotalCount() {
        return totalCount > 0L;
    }

    /**
     * A CONDENSED row stops listening as soon as a batch of results has been added; other UI types
     * keep their subscription open.
     */
    @Override protected void onResultsAddedSuccess(List<DocumentItem> results) {
        if (this.getUiType() == UiType.CONDENSED) {
            super.closeSubscription();
        }
    }

    /**
     * Inserted results get the same handling as added ones.
     */
    @Override protected void onResultsInsertedSuccess(List<DocumentItem> results) {

        onResultsAddedSuccess(results);
    }

    /**
     * Does nothing without a valid initiator. The value returned by getAndFetch is stored at once;
     * onLoaded later overwrites it with the first user of a non-empty list, and onFailed leaves
     * the current value as it is.
     */
    @Override protected void loadExtraData(SkydroidValvavan session) {
        if (!isValidUser(initiatorUserId)) return;
        setInitiatorUser(session.getUserInfoCache().getAndFetch(initiatorUserId, getViewId(), new UserInfoCache.OnUsersLoaded() {
            @Override public void onLoaded(List<UserInfo> users) {
                if (users != null && !users.isEmpty()) {
                    setInitiatorUser(users.get(0));
                }
            }

            @Override public void onFailed(Exception e) {
            }
        }));
    }

    private boolean hasNoEstimatedDocs() {
        return estimatedDocCount <= 0;
    }

    /**
     * Primary key is the UI category. Ties break by sort date for condensed types, otherwise by
     * the ActivityFeedQueryProxy's own comparison of the underlying DocumentQueryResults.
     */
    @Override public Comparator<DocumentItem> getResultsComparator() {
        // The cache stays valid because hasCondensedType depends only on the final activityType.
        if (resultsOrdering != null) return resultsOrdering;

        resultsOrdering = Ordering.from(DocumentItemComparator.UI_CATEGORY_COMPARATOR);

        if (hasCondensedType()) {
            Ordering<DocumentItem> secondaryOrdering = Ordering.from(DocumentItemComparator.SORT_DATE_COMPARATOR);
            resultsOrdering = resultsOrdering.compound(secondaryOrdering);
        } else {
            Ordering<DocumentItem> secondaryOrdering = Ordering.from(new Comparator<DocumentItem>() {
                @Override public int compare(final DocumentItem lhs, final DocumentItem rhs) {

                    QueryProxy<DocumentItem, ? extends DocumentResult>
                            queryProxy =
                            ActivityCluster.this.queryProxy();
                    // The proxy is looked up on each comparison; if it is not an
                    // ActivityFeedQueryProxy, items tie on this key.
                    if (queryProxy instanceof ActivityFeedQueryProxy) {
                        return ((ActivityFeedQueryProxy) queryProxy)
                                .compareResults((DocumentQueryResult) lhs.getDocumentResult(),
                                        (DocumentQueryResult) rhs.getDocumentResult());
                    } else {
                        return DocumentItemComparator.ALL_EQUAL_COMPARATOR.compare(lhs, rhs);
                    }
                }
            });
            resultsOrdering = resultsOrdering.compound(secondaryOrdering);
        }

        return resultsOrdering;
    }

    /**
     * Example: after updateFrom, with 3 current and 5 new items, an UPLOAD cluster returns a list
     * of just the 5 new items and clears needsReplace, so the following call merges through the
     * superclass again. Every other type always uses the superclass merge.
     */
    @Override
    protected List<DocumentItem> mergeNewResults(final List<? extends DocumentItem> currentResults,
                                                 final List<? extends DocumentItem> newResults) {
        if (ActivityType.UPLOAD.equals(activityType)) {
            if (needsReplace) {
                needsReplace = false;
                return Lists.newArrayList(newResults);
            } else {
                return super.mergeNewResults(currentResults, newResults);
            }
        } else {
            return super.mergeNewResults(currentResults, newResults);
        }
    }

    /**
     * AUDIO maps to MUSIC, IMAGE and MOVIE to PHOTOS_AND_VIDEOS, the document-like categories and
     * UNKNOWN to DOCUMENTS, and any other category to ACTIVITY.
     */
    @Override public CategoryGroup getCategoryGroup() {
        switch (typeCategory) {
        case AUDIO:
            return CategoryGroup.MUSIC;
        case IMAGE:
        case MOVIE:
            return CategoryGroup.PHOTOS_AND_VIDEOS;
        case DOCUMENT:
        case ARCHIVE:
        case TEXT:
        case PRESENTATION:
        case SPREADSHEET:
        case UNKNOWN:
            return CategoryGroup.DOCUMENTS;
        default:
            return CategoryGroup.ACTIVITY;
        }
    }

    public TypeCategory getCategory() {
        return typeCategory;
    }

    public boolean isUnknownTypeCategory() {
        return typeCategory == TypeCategory.UNKNOWN;
    }

    /**
     * ONBOARDING uses a fixed string resource; every other type is described by
     * RecentActivityUtils from this cluster's state.
     */
    @Override public String getName() {

        if(getActivityType() == ActivityType.ONBOARDING) {
            return SkydroidApplication.getInstance().getString(R.string.onboard_activity_title);
        } else {
            return RecentActivityUtils.describeActivity(SkydroidApplication.getInstance(), this);
        }
    }

    @Override public String getDebugName() {
        return "ActivityCluster : " + getActivityId();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    private void setInitiatorUser(final UserInfo initiatorUser) {
        this.initiatorUser = initiatorUser;
    }

    /**
     * Hidden for UNKNOWN types and for ADD_USER when the current user is both initiator and
     * recipient; otherwise shown when it is an upload, has estimated documents, or is a condensed
     * type. Example: a READ with estimatedDocCount 0 is hidden, while a RENAME_VIEW with 0
     * documents is shown.
     */
    public boolean shouldDisplay() {
        boolean hasDocs = estimatedDocCount > 0L;
        boolean isUpload = activityType == ActivityType.UPLOAD;
        boolean isHiddenAddUser = getActivityType() == ActivityType.ADD_USER && isCurrentUserInitiator()
                && isCurrentUserRecipient();

        return (getActivityType() != ActivityType.UNKNOWN) &&
                !isHiddenAddUser &&
                (isUpload || hasDocs || isCondensedActivity());
    }

    private boolean isCondensedActivity() {
        return isCondensedType(getActivityType());
    }

    private static boolean isCondensedType(ActivityType type) {
        return CONDENSED_TYPES.contains(type);
    }

    public static boolean isCopyType(ActivityType type) {
        return COPY_TYPES.contains(type);
    }

    /**
     * ADD_USER counts as a browse cluster only when the current user is not among the recipients.
     */
    public static boolean isBrowseCluster(ActivityCluster cluster) {
        return BROWSE_TYPES.contains(cluster.getActivityType())
                || (cluster.getActivityType() == ActivityType.ADD_USER
                        && !cluster.isCurrentUserRecipient());
    }

    public static boolean isUploadCluster(ActivityCluster cluster) {
        return UPLOAD_TYPES.contains(cluster.getActivityType());
    }

    /**
     * Checks run in order and the first match wins: copy, upload, browse, REMOVE_USER_FROM_VIEW,
     * ADD_LINK, ADD_COMMENT. Anything else, such as SHARE or an ADD_USER whose recipients include
     * the current user, is CONTENT.
     */
    public UiType getUiType() {
        if (ActivityCluster.isCopyType(getActivityType())) {
            return UiType.CONDENSED_EXPANDABLE;
        } else if (ActivityCluster.isUploadCluster(this)) {
            return UiType.CONDENSED_PROGRESS;
        } else if (ActivityCluster.isBrowseCluster(this)) {
            return UiType.CONDENSED;
        } else if (getActivityType() == ActivityType.REMOVE_USER_FROM_VIEW) {
            return UiType.CONDENSED_PASSIVE;
        } else if (getActivityType() == ActivityType.ADD_LINK) {
            return UiType.CONDENSED_PASSIVE_WITH_ACTIONS;
        } else if(getActivityType() == ActivityType.ADD_COMMENT) {
            return UiType.COMMENT;
        } else {
            return UiType.CONTENT;
        }
    }

    /**
     * getUploadProgress wraps this in an Optional that is absent until this setter has been called
     * with a non-null value.
     */
    public void setUploadProgress(final UploadProgressInfo uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Optional<UploadProgressInfo> getUploadProgress() {
        return Optional.fromNullable(uploadProgress);
    }

    private boolean hasCondensedType() {
        return isCondensedActivity();
    }

    /**
     * SHARE, ADD_USER, ADD_DOCUMENT and ADD_COMMENT always count; READ, UPLOAD, COPY_DOCUMENT and
     * EDIT count only outside the current home view; all other types give false.
     */
    public boolean isSharedFromOtherView() {
        switch (getActivityType()) {
        case SHARE:
        case ADD_USER:
        case ADD_DOCUMENT:
        case ADD_COMMENT:
            return true;
        case READ:
        case UPLOAD:
        case COPY_DOCUMENT:
        case EDIT:
            return !viewId.equals(SkydroidSettings.getInstance().getHomeViewId());
        default:
            return false;
        }
    }

    public String getContextCollectionLabel() {
        return SkydroidApplication.getInstance().getString(R.string.activity_context_collection_label);
    }

    /**
     * Uses the cached view name. An empty name is replaced by a generated collection name built
     * from the sharing flags, members sorted by first name and the modified date. Missing view
     * info, or any exception from the session call, yields the placeholder string.
     */
    public String getContextTitle() {
        try {
            return SkydroidValvavan.doWithSessionOrThrow((session, args) -> {
                final ViewInfoItem viewInfoItem = session.getViewInfoCache().getViewInfo(viewId);

                if (viewInfoItem != null) {
                    String name = viewInfoItem.getName();
                    if (TextUtils.isEmpty(name)) {
                        name = CollectionUtils
                                .buildCollectionName(viewInfoItem.isShared(),
                                        viewInfoItem.isPublic(),
                                        UserInfoCache.sortUsersByFirstName(
                                                session.getUserInfoCache()
                                                        .get(viewInfoItem.getUserIds())),
                                        viewInfoItem.getDateModified());
                    }
                    return name;
                } else {
                    return SkydroidApplication.getInstance()
                            .getString(R.string.activity_context_collection_name_placeholder);
                }
            }, new Object[0]);
        } catch (final Exception e) {
            UpLog.warn(LOG_TAG, "Failed to retrieve Context Title String in activity cluster");
            return SkydroidApplication.getInstance().getString(R.string.activity_context_collection_name_placeholder);
        }
    }

    /**
     * Clicks are ignored while selection mode is on. Otherwise the click is tracked with this
     * cluster's position, and only when context is a MainActivity is this cluster's collection
     * opened.
     */
    public View.OnClickListener createClickListener(final Context context, final int clusterPosition) {
        return new View.OnClickListener() {
            @Override public void onClick(final View view) {
                if (!SelectionHelper.getInstance().isSelectionEnabled()) {
                    // Track collection context button click
                    ActivityFeedAnalyticsEvent.trackContextClicked(getChildren(),  clusterPosition, getActivityType(),
                            ActivityFeedAnalyticsEvent.ContextType.COLLECTION);

                    if (context instanceof MainActivity) {
                        ((MainActivity) context).showCollectionById(getViewId());
                    }
                }
            }
        };
    }

    public ActivityId getActivityId() {
        return activityId;
    }

    public UserId getInitiatorUserId() {
        return initiatorUserId;
    }

    public List<UserId> getInitiatorUserIds() {
        return initiatorUserIds;
    }

    /**
     * Get the details on the initiator for this action. If this user is not currently known, it may
     * be a "ghost" user. Further checks should be performed with isGhostUser
     */
    @Nullable public UserInfo getInitiatorUser() {
        return initiatorUser;
    }

    /**
     * Be certain to check if the user details are for a real user or a "ghost" user (a user which
     * is no longer a member of the view but has actions in its activity feed)
     */
    public boolean hasRealInitiator() {
        return (initiatorUser != null) && !initiatorUser.isGhostUser();
    }

    public boolean isCurrentUserInitiator() {
        return currentUserInitiator;
    }

    public boolean isCurrentUserRecipient() {
        return currentUserRecipient;
    }

    public TypeCategory getTypeCategory() {
        return typeCategory;
    }

    public ActivityClusterContext getActivityContext() {
        return activityContext;
    }

    @Override public ViewId getViewId() {
        return viewId;
    }

    public List<UserId> getRecipientUserIds() {
        return recipientUserIds;
    }

    public long getEstimatedDocCount() {
        return estimatedDocCount;
    }

    public CommentQuery.Builder getCommentQueryBuilder() {
        return commentQueryBuilder;
    }

    @Override public String toString() {
        return "ActivityCluster{" +
                "activityId=" + activityId +
                ", timestamp=" + timestamp +
                ", initiatorUserId=" + initiatorUserId +
                ", isCurrentUserInitiator=" + currentUserInitiator +
                ", initiatorUser=" + initiatorUser +
                ", activityType=" + activityType +
                ", typeCategory=" + typeCategory +
                ", activityContext=" + activityContext +
                ", viewId=" + viewId +
                ", initiatorUserIds=" + initiatorUserIds +
                ", recipientUserIds=" + recipientUserIds +
                ", isCurrentUserRecipient=" + currentUserRecipient +
                ", estimatedDocCount=" + estimatedDocCount +
                ", isFromThisDevice=" + fromThisDevice +
                '}';
    }

    /**
     * Identity is the activity id alone, so a refreshed cluster for the same activity equals the
     * old one; hashCode uses the same id.
     */
    @Override public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ActivityCluster)) return false;
        final ActivityCluster that = (ActivityCluster) o;
        if (!activityId.equals(that.activityId)) return false;

        return true;
    }

    @Override public int hashCode() {
        return activityId.hashCode();
    }

    public boolean isFromThisDevice() {
        return fromThisDevice;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Copies counts, category and both query suppliers from a refreshed cluster, sets
     * needsReplace, and points the existing proxy at the new document query while keeping its
     * current limit. The cast requires the proxy built by fromQueryResult or withCategory, which
     * are both ActivityFeedQueryProxy instances.
     */
    public void updateFrom(final ActivityCluster that) {
        if (this == that) return; // nothing to update

        SkydroidValvavan.doWithSession((session, args) -> {
            estimatedDocCount = that.estimatedDocCount;
            typeCategory = that.typeCategory;
            documentQuery = that.documentQuery;
            uploadProgressQuery = that.uploadProgressQuery;
            totalCount = that.totalCount;
            needsReplace = true;
            ActivityFeedQueryProxy proxy = (ActivityFeedQueryProxy) queryProxy();
            proxy.updateQuery(that.getDocumentQuery(), proxy.getLimit(), session);
            return null;
        }, new Object[0]);

    }

    /**
     * Adopts the refreshed timestamp and query result, and returns true, only when the timestamps
     * differ; counts and queries are left to updateFrom.
     */
    public boolean updateTimestampFrom(final ActivityCluster refreshedCluster) {
        if (!timestamp.equals(refreshedCluster.getTimestamp())) {
            timestamp = refreshedCluster.getTimestamp();
            queryResult = refreshedCluster.queryResult;
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gives the same limit the proxy was built with; ActivityClusterArray passes it to
     * setSubscriptionLimit.
     */
    public final int computeSubscriptionLimit() {
        return subscriptionLimitFor(getActivityType(), isCurrentUserInitiator(),
                isCurrentUserRecipient());
    }

    /**
     * Every branch returns LOAD_PAGE_SIZE (20), whatever the type or the user's roles.
     */
    private static int subscriptionLimitFor(ActivityType type, boolean isCurrentUserInitiator,
            boolean isCurrentUserRecipient) {
        switch (type) {
        case UPLOAD:
        case COPY_DOCUMENT:
        case DUPLICATE:
        case READ:
        case ADD_COMMENT:
        case ADD_DOCUMENT:
            return LOAD_PAGE_SIZE;
        case ADD_USER:
        case SHARE:
            if (isCurrentUserInitiator || !isCurrentUserRecipient) {
                return LOAD_PAGE_SIZE;
            }
            return LOAD_PAGE_SIZE;
        default:
            return LOAD_PAGE_SIZE;
        }
    }

    /**
     * Builds a new cluster over the same query result with a proxy that queries only the given UI
     * category. The user roles are copied rather than checked again. The copy is seeded with this
     * cluster's children of that category and subscribed before it is returned.
     */
    public ActivityCluster withCategory(UiCategory category) {
        QuerySupplier<AbstractQuery<DocumentQueryResult>> q =
                queryResult.getContentQuerySupplier(category.getIntValue(), Integer.MAX_VALUE);

        QueryProxy<DocumentItem, ? extends DocumentResult>
                queryProxy =
                new ActivityFeedQueryProxy<>(q, createConverter(viewId),
                        subscriptionLimitFor(activityType, currentUserInitiator,
                                currentUserRecipient));

        ActivityCluster clone =
                new ActivityCluster(queryResult, viewId, currentUserInitiator, currentUserRecipient,
                        queryProxy);

        clone.setChildren(filterChildren(this, category));
        clone.subscribe(null);
        return clone;
    }

    /**
     * Keeps children whose UI category is the same enum constant, in their original order, without
     * changing the parent.
     */
    private List<DocumentItem> filterChildren(DataArray parent, UiCategory category) {
        List<DocumentItem> filteredChildren = Lists.newArrayList();
        for (DocumentItem child : (List<DocumentItem>) parent.getChildren()) {
            if (category == child.getUiCategory()) {
                filteredChildren.add(child);
            }
        }
        return filteredChildren;
    }

    private static boolean isValidUser(UserId userId) {
        return userId != null && !NO_USER_ID.equals(userId);
    }

    /**
     * Row styles chosen by getUiType; within this class only CONDENSED changes how subscriptions
     * are handled.
     */
    public enum UiType {
        CONDENSED_PROGRESS, CONDENSED_EXPANDABLE, CONDENSED, CONTENT,
        CONDENSED_PASSIVE, CONDENSED_PASSIVE_WITH_ACTIONS, COMMENT;
    }
}
