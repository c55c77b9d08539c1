/*
 * Watches PendingUpload events on behalf of a PendingUploadsCluster. On every such event it
 * invalidates the attached views, ignoring the event's content. The cluster, the PendingUpload
 * event type and the Invalidatable are all passed to AbstractDataArrayWatcher.
 */
package com.valvavan.skydroid.data.watcher;

import com.valvavan.skydroid.data.Invalidatable;
import com.valvavan.skydroid.data.PendingUploadsCluster;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.upload.provider.PendingUpload;

/**
 * Watcher that invalidates its views on {@link PendingUpload} events.
 */
@Deprecated
public class UploadDBWatcher extends AbstractDataArrayWatcher<PendingUpload, PendingUploadsCluster> {

    public UploadDBWatcher(PendingUploadsCluster dataObject, Invalidatable invalidatable) {
        super(dataObject, PendingUpload.class, invalidatable);
    }

    @Override
    protected SkydroidEventListener<PendingUpload> getSkydroidEventListener() {
        // Each call returns a new listener. It discards the event payload and calls
        // invalidateViews once per event.
        return new SkydroidEventListener<PendingUpload>() {
            @Override
            public void onEvent(PendingUpload event) {
                invalidateViews();
            }
        };
    }
}
