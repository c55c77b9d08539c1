/*
 * Event naming a collection and the uploads to import into it. Both values are stored as given, so
 * the listener gets the same list reference the publisher passed in.
 */
package com.valvavan.skydroid.events;

import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.util.List;

public class ImportToCollectionEvent extends SkydroidEvent {

  private final String collectionName;
  private final List<UploadInfo> uploadInfos;

  public ImportToCollectionEvent(String collectionName, List<UploadInfo> uploadInfos) {
    this.collectionName = collectionName;
    this.uploadInfos = uploadInfos;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public List<UploadInfo> getUploadInfos() {
    return uploadInfos;
  }
}
