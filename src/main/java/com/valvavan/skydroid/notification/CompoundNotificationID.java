package com.valvavan.skydroid.notification;

import valvavan.document.DocumentId;
import valvavan.views.ViewId;

/**
 * A helper class that wraps a ViewId, and DocumentId in a single ID.
 */
public class CompoundNotificationID {

  private final ViewId viewId;
  private final DocumentId documentId;

  public CompoundNotificationID(String viewId, String documentId) {
    this.viewId = ViewId.fromString(viewId);
    this.documentId = DocumentId.fromString(documentId);
  }

  public String toKey() {
    // The key is the view hex followed directly by the document hex, with no separator.
    return viewId.getHexString() + documentId.getHexString();
  }
}
