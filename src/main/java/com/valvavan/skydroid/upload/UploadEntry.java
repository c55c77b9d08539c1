package com.valvavan.skydroid.upload;

import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.UpLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for upload entries, compared by their identity key.
 */
public abstract class UploadEntry {
    /**
     * Atomic so that increments from several threads are not lost. It starts at 0.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    public int getCount() {
        return counter.get();
    }

    public int incrementCount() {
        return counter.incrementAndGet();
    }

    // the upload info attached to this upload entry; it can be set only once
    private UploadInfo info;

    public final UploadInfo getInfo() {
        return info;
    }

    /**
     * The first non-null info wins, and later calls only log a warning. Passing null leaves the
     * slot open.
     */
    public final void attachInfo(UploadInfo newInfo) {
        if (info == null) {
            info = newInfo;
        } else {
            UpLog.logWarn(this, "UploadEntry has already upload info: " + info + ", trying to replace it with " + newInfo);
        }
    }

    /**
     * Key that can be used to determine if two UploadEntries represent the same piece of content.
     */
    public abstract Object getIdentityKey();

    @Override
    public boolean equals(Object o) {
        // With a key, equals and hashCode both follow the key and stay consistent for sets and
        // maps. Entries without a key fall back to identity.
        Object key = getIdentityKey();
        if (key != null && o instanceof UploadEntry) {
            return key.equals(((UploadEntry) o).getIdentityKey());
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        Object key = getIdentityKey();
        if (key != null) {
            return key.hashCode();
        }

        return super.hashCode();
    }
}
