/*
 * Deprecated document item built from a local upload metadata record, keeping its media id, the
 * record itself and, for videos, a duration. Equality and hashing rest on the media id, with the
 * view id also checked by equals.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;

import valvavan.core.UpException;
import valvavan.document.UpDocument;

@Deprecated
public class UpShotDocumentItem extends DocumentItem {

    private static final String TAG = UpShotDocumentItem.class.getSimpleName();

    /**
     * Set from outside by setLoadedDocument; isSameDocument returns false while it is still null.
     */
    private UpDocument loadedDocument;
    private long mediaId;
    /**
     * Stays 0 for records that are not video records, which makes the label fall back to a generic
     * video text.
     */
    private long duration;
    private MetadataRecord record;

    private UpShotDocumentItem() {}

    /**
     * Construction goes through updateFrom so the base fields and this class's fields are filled
     * from the same record.
     */
    public static UpShotDocumentItem create(MetadataRecord metadata) throws UpException {
        UpShotDocumentItem item = new UpShotDocumentItem();
        item.updateFrom(metadata);
        return item;
    }

    @Override
    protected void updateFrom(MetadataRecord metadata) {
        super.updateFrom(metadata);
        record = metadata;
        mediaId = metadata.getId();
        if (metadata instanceof LocalVideoDatabase.VideoMetadataRecord) {
            // Scaled down by 1000 before being stored, so that it matches the seconds taken by
            // secondsToNiceTime, e.g. 90500 becomes 90.
            duration = ((LocalVideoDatabase.VideoMetadataRecord) metadata).getDuration() / 1000;
        }
    }

    public void setLoadedDocument(UpDocument loadedDocument) {
        this.loadedDocument = loadedDocument;
    }

    public UpDocument getLoadedDocument() {
        return loadedDocument;
    }

    public long getMediaId() {
        return mediaId;
    }

    public String getVideoDurationLabel() {
        if (duration == 0) {
            return SkydroidApplication.getInstance().getString(R.string.video_label);
        }

        // The long is narrowed to int before formatting.
        return DocumentItemHelper.secondsToNiceTime((int) duration);
    }

    public MetadataRecord getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return "UpshotDocumentItem" + "["
                + "id:" + getMediaId()
                + " name:" + getName()
                + " viewId:" + getViewId().getHexString()
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UpShotDocumentItem) {
            UpShotDocumentItem other = (UpShotDocumentItem) o;
            // Two items are equal when both the media id and the view id match.
            return mediaId == ((UpShotDocumentItem) o).mediaId
                    && getViewId().equals(other.getViewId());
        }
        return false;
    }

    public boolean isSameDocument(DocumentItem obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        // Compares the loaded document rather than ids, so an item with no loaded document never
        // matches another object.
        UpDocument document = getLoadedDocument();
        if (document == null) {
            return false;
        }

        return document.equals(obj.getUpDocument());
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit media id into an int by XOR of its high and low halves; equal items
        // share a media id and so share a hash.
        return (int) (mediaId ^ (mediaId >>> 32));
    }
}
