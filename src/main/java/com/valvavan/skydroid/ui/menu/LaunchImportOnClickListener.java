/*
 * Starts the import screen on click, tagging the intent with the click source and, when a
 * collection is given, its hex view id. For a collection, it also registers a listener on the
 * event bus that matches import events by collection name against that view id, logs analytics
 * about the collection and its uploaded items, then unregisters itself. Any wrapped click listener
 * runs after the activity is started, and the import shortcut is reported as used last.
 */
package com.valvavan.skydroid.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent.Source;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.analytics.CollectionAnalytics.ImportData;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.events.ImportToCollectionEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.sharing.activity.ImportActivity;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.util.List;

/**
 * All options open ImportActivity, but {@link ViewCluster} may be null.
 * IF viewCluster found, we will register for the import event and log
 * analytics for its collection.
 */
public class LaunchImportOnClickListener implements OnClickListener {

    private Context context;
    private final ViewCluster viewCluster;
    private final Source source;
    private OnClickListener clickListener;

    /**
     * @param viewCluster  Null is okay
     */
    public LaunchImportOnClickListener(
            Context context,
            @Nullable ViewCluster viewCluster,
            Source source,
            OnClickListener listener) {
        this.context = context;
        this.viewCluster = viewCluster;
        this.source = source;
        this.clickListener = listener;
    }

    /**
     * This form has no wrapped listener, so clickListener stays null and onClick skips it.
     */
    public LaunchImportOnClickListener(Context context, Source source) {
        this.context = context;
        this.source = source;
        this.viewCluster = null;
    }

    @Override public void onClick(View v) {
        Intent intent = new Intent(context, ImportActivity.class);
        intent.setAction("com.valvavan.import.ACTION");
        intent.putExtra("source", source.getValue());

        if (viewCluster != null) {
            final String viewId = viewCluster.getViewId().getHexString();
            // Each click registers a new listener, which is removed only once an event for this
            // view id arrives.
            SkydroidEventBus.getInstance().register(new ImportToCollectionEventListener(
                    viewId,
                    viewCluster,
                    source),
                    ImportToCollectionEvent.class);
            // The listener compares event collection names against this same hex string.
            intent.putExtra("viewId", viewId);
        }
        context.startActivity(intent);
        if (clickListener != null) {
            clickListener.onClick(v);
        }

        ShortcutHelper.getInstance().reportShortcutUsed(ShortcutHelper.IMPORT_SHORTCUT_ID);
    }

    /**
     * Waits for the import result of the given collection, logs it and
     * unregisters itself.
     */
    private static final class ImportToCollectionEventListener implements
            SkydroidEventListener {

        /**
         * viewId is the match key, while viewCluster and source supply the analytics fields.
         */
        private final String viewId;
        private final ViewCluster viewCluster;
        private final Source source;

        /**
         * The listener is registered only under ImportToCollectionEvent, which this cast relies
         * on.
         */
        @Override public void onEvent(SkydroidEvent event) {
            handleImport((ImportToCollectionEvent) event);
        }

        /**
         * @param viewId           viewId associated with the collection
         * @param viewCluster      entity associated with the collection
         */
        ImportToCollectionEventListener(String viewId,
                                        ViewCluster viewCluster,
                                        Source source) {
            this.viewId = viewId;
            this.viewCluster = viewCluster;
            this.source = source;
        }

        public void handleImport(ImportToCollectionEvent event) {
            // Events for other collections are ignored and leave the listener registered.
            if (event.getCollectionName().equals(this.viewId)) {
                List<UploadInfo> resultList = event.getUploadInfos();

                // Nothing is logged for a null or empty upload list, such as an import of zero
                // items, and the user count is the size of the cluster's user id list.
                if (resultList != null && !resultList.isEmpty()) {
                    CollectionAnalytics.logImport(new ImportData(
                            resultList,
                            source,
                            !TextUtils.isEmpty(viewCluster.getName()),
                            viewCluster.isShared(),
                            viewCluster.isPublic(),
                            viewCluster.getUserIds().size()));
                }
                // Unregistering happens on every matching event, logged or not, so each
                // registration reports a collection at most once.
                SkydroidEventBus.getInstance().unregister(this, ImportToCollectionEvent.class);
            }
        }
    }
}
