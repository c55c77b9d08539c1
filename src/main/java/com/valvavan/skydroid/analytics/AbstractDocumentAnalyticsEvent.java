package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItem;

/**
 * Abstract Analytics Event class implements the properties common to all the tracking of
 * user interaction with a {@link DocumentItem}
 */
public abstract class AbstractDocumentAnalyticsEvent extends AbstractAnalyticsEvent {

  public static final String fileOpened = "File opened";

  /**
   * Constructor
   *
   * @param eventName The name to be tracked, cannot be null.
   * @param documentItem The item to be tracked.
   */
  protected AbstractDocumentAnalyticsEvent(String eventName, DocumentItem documentItem) {
    super(eventName);
    setCategory(documentItem);
    setFileExtension(documentItem);
  }
}
