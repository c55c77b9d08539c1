package com.valvavan.skydroid.activityfeed.model;

import com.google.common.collect.Maps;

import java.util.Map;

import valvavan.activityfeed.ActivityId;

/**
 * An ephemeral map to store comments that have not yet been submitted through the app.
 */
public class UnsubmittedCommentsMap {

    /**
     * Held in memory only. A saved comment lasts as long as this instance.
     */
    private final Map<ActivityId, String> commentsByActivity = Maps.newHashMap();

    public void saveComment(ActivityId activityId, String comment) {
        commentsByActivity.put(activityId, comment);
    }

    public String getComment(ActivityId activityId) {
        String comment = commentsByActivity.get(activityId);
        // Returns an empty string when no comment is saved, so callers never get null.
        return comment == null ? "" : comment;
    }

    public void clearComment(ActivityId activityId) {
        commentsByActivity.remove(activityId);
    }
}
