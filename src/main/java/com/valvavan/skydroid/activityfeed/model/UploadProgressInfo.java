package com.valvavan.skydroid.activityfeed.model;

import java.util.concurrent.TimeUnit;

import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadProgressQueryResult;

/**
 * Holds statistical information describing progress of an upload and provides some derived computed values.
 */
public class UploadProgressInfo {

    /**
     * Both thresholds are in milliseconds so they compare directly against differences of
     * System.currentTimeMillis().
     */
    private static final long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long FIVE_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private UploadProgressQueryResult queryResult;

    public UploadProgressInfo(UploadProgressQueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public int getInstanceId() {
        return queryResult.getInstanceId();
    }

    public int getUploadGroupId() {
        return queryResult.getUploadGroupId();
    }

    public long getUploadedDocumentCount() {
        return queryResult.getNumberOfUploadedDocuments();
    }

    public long getUploadedBytes() {
        return queryResult.getNumberOfUploadedBytes();
    }

    public long getTotalDocumentCount() {
        return queryResult.getTotalNumberOfDocuments();
    }

    public long getTotalBytes() {
        return queryResult.getTotalNumberOfBytes();
    }

    public boolean isComplete() {
        return queryResult.isCompleted();
    }

    public boolean isPaused() {
        return queryResult.isPaused();
    }

    public ImportSourceType getImportSourceType() {
        return queryResult.getImportSourceType();
    }

    public long getRemainingTimeInSeconds() {
        return queryResult.getRemainingTimeInSeconds();
    }

    public String getInstanceName() {
        return queryResult.getInstanceName();
    }

    /**
     * Returns the time in millis at which this progress information was last updated
     */
    public long getLastUpdateTime() {
        return queryResult.getLastUploadUTCTimeInMillis();
    }

    /**
     * Can be negative when more documents are uploaded than the total. isExpired treats zero or below
     * as finished.
     */
    public long getRemainingDocumentCount() {
        return getTotalDocumentCount() - getUploadedDocumentCount();
    }

    /**
     * Returns true if the upload is complete, has no remaining documents, or has not been updated for over an hour.
     */
    public boolean isExpired() {
        // If the last update time is in the future the difference is negative, so the one-hour
        // check does not expire it.
        long timeSinceLastUpdateMillis = System.currentTimeMillis() - getLastUpdateTime();
        return isComplete() || getRemainingDocumentCount() <= 0 || timeSinceLastUpdateMillis > ONE_HOUR_MILLIS;
    }

    /**
     * Returns the estimated completion percentage of this upload, preferring uploaded/total bytes and falling
     * back to uploaded/total documents, or 0 if neither total is known.
     */
    public int getPercentComplete() {
        // Integer division truncates, e.g. 999 of 1000 bytes gives 99, not 100. The product is
        // computed in long before the int cast.
        return
            getTotalBytes() > 0 ? (int) (100 * getUploadedBytes() / getTotalBytes())
            : getTotalDocumentCount() > 0 ? (int) (100 * getUploadedDocumentCount() / getTotalDocumentCount())
            : 0;
    }

    /**
     * Returns true if this progress information has not been updated for more than five minutes.
     */
    public boolean isStale() {
        // Same clock arithmetic as isExpired. For example, an update 301,000 ms ago is stale, and
        // one 300,000 ms ago is not.
        long timeSinceLastUpdateMillis = System.currentTimeMillis() - getLastUpdateTime();
        return timeSinceLastUpdateMillis > FIVE_MINUTES_MILLIS;
    }
}
