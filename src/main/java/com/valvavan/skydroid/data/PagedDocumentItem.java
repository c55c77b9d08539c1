/*
 * Factory that builds a DocumentItem subclass and fills it from a document result and view using
 * the inherited updateFrom.
 */
package com.valvavan.skydroid.data;

import valvavan.document.DocumentResult;
import valvavan.views.ViewId;

public class PagedDocumentItem extends DocumentItem {
  public static PagedDocumentItem create(DocumentResult document, ViewId viewId) {
    PagedDocumentItem pagedItem = new PagedDocumentItem();
    pagedItem.updateFrom(document, viewId);
    return pagedItem;
  }
}
