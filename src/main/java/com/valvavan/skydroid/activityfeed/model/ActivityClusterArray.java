/*
 * Holds the activity feed as a list of ActivityCluster items backed by one ActivityQuery through a
 * CppQueryProxy. ITEM_CONVERTER turns each query result into a cluster, sets that cluster's own
 * subscription limit, and drops clusters that shouldDisplay rejects, except onboarding ones.
 * Clusters are sorted newest first. Each time children are set, the first cluster's timestamp is
 * saved as the feed's last-seen time. loadMore asks the data controller for the next page.
 */
package com.valvavan.skydroid.activityfeed.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.CppQueryProxy;
import com.valvavan.skydroid.data.QueryBasedDataArray;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.QueryResultToItemConverter;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.util.UpLog;

import java.util.Comparator;
import java.util.List;

import valvavan.activityfeed.ActivityQuery;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.activityfeed.ActivityType;

/**
 * A data array backed by an activity query
 */
public class ActivityClusterArray extends QueryBasedDataArray<ActivityQueryResult, ActivityCluster>
        implements CategoryGroup.Provider {

    /**
     * Limit for the feed's own query, separate from the per-cluster limit set in ITEM_CONVERTER.
     */
    private static final int SUBSCRIPTION_LIMIT = 10;
    private static final String LOG_TAG = "ActivityClusterArray";

    /**
     * Newest first; a cluster with a null timestamp goes after any dated one. Example: timestamps
     * 5 and 9 sort as 9, then 5.
     */
    private static final Comparator<ActivityCluster> RECENCY_COMPARATOR
            = new Comparator<ActivityCluster>() {
        @Override
        public int compare(final ActivityCluster lhs, final ActivityCluster rhs) {
            if (null == lhs.getTimestamp() && null == rhs.getTimestamp()) {
                return 0;
            } else if (null == lhs.getTimestamp()) {
                return 1;
            } else if (null == rhs.getTimestamp()) {
                return -1;
            } else {
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        }
    };

    private static final QueryResultToItemConverter<ActivityCluster, ActivityQueryResult>
            ITEM_CONVERTER = new  QueryResultToItemConverter<ActivityCluster, ActivityQueryResult>() {
        @Override
        public ActivityCluster itemFromQueryResult(final ActivityQueryResult queryResults) {
            ActivityCluster cluster = ActivityCluster.fromQueryResult(queryResults);

            // Applies the type-based limit from ActivityCluster before the display check.
            cluster.setSubscriptionLimit(cluster.computeSubscriptionLimit());
            // Drop clusters that should not be displayed, except onboarding
            if (cluster.shouldDisplay()
                    || (cluster.getActivityType() == ActivityType.ONBOARDING)) {
                return cluster;
            } else {
                return null;
            }
        }
    };

    public ActivityClusterArray() {
        super(createQueryProxy());
        setSubscriptionLimit(SUBSCRIPTION_LIMIT);
    }

    @Override
    public Comparator<ActivityCluster> getResultsComparator() {
        return RECENCY_COMPARATOR;
    }

    private static QueryProxy<ActivityCluster, ActivityQueryResult> createQueryProxy() {
        ActivityQuery.Builder activityQueryBuilder = ActivityQuery.newBuilder();
        return new CppQueryProxy<>(activityQueryBuilder, ITEM_CONVERTER);
    }

    public void loadMore() {
        UpLog.info(LOG_TAG, "loadMore - " + getDebugName());
        getDataController().loadNextPage();
    }

    /**
     * The first item is read only after the superclass has stored the new list; nothing is saved
     * while children are unloaded or the list is empty.
     */
    @Override protected void setChildren(final List<ActivityCluster> results) {
        super.setChildren(results);
        // Update the last-seen activity timeline
        if (hasLoadedChildren() && !isEmpty()) {
            SkydroidSettings.getInstance()
                            .setActivityFeedLastSeen(getDataItem(0).getTimestamp());
        }
    }

    @Override public String getName() {
        return SkydroidApplication.getInstance()
                .getString(R.string.drawer_menu_item_recent_activity);
    }

    @Override public CategoryGroup getCategoryGroup() {
        return CategoryGroup.ACTIVITY;
    }
}
