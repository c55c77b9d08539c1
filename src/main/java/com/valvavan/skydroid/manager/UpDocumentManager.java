/*
 * Holds one process-wide DocumentItem and DataArray so that separate screens can pass them along:
 * one side calls the setters and another reads them back through getInstance(). The nested Holder
 * class creates the single instance the first time it is touched. Both fields keep their last
 * value until they are set again.
 */
package com.valvavan.skydroid.manager;

import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;

@Deprecated
public class UpDocumentManager {

    private DataArray dataArray;
    private DocumentItem document;

    private UpDocumentManager() {
    }

    public static UpDocumentManager getInstance() {
        return Holder.INSTANCE;
    }

    public DocumentItem getDocument() {
        return document;
    }

    public void setDocument(DocumentItem document) {
        this.document = document;
    }

    public void setDataArray(DataArray dataArray) {
        this.dataArray = dataArray;
    }

    public DataArray getDataArray() {
        return dataArray;
    }

    private static final class Holder {

        private static final UpDocumentManager INSTANCE = new UpDocumentManager();
    }
}
