/*
 * Event reporting a search status, from INITIATED through success or failure.
 */
package com.valvavan.skydroid.events;

/**
 * Search Event
 */
public class SearchEvent extends SkydroidEvent {

  /**
   * Not final, but no method in the class changes it after construction.
   */
  private SearchStatus status;

  public SearchEvent(SearchStatus status) {
    this.status = status;
  }
  public SearchStatus getStatus() {
    return status;
  }
  public enum SearchStatus {
    INITIATED,
    STARTED,
    FINISHED_SUCCESSFULLY,
    FINISHED_FAILED
  }
}
