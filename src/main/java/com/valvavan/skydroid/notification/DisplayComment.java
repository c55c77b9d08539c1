package com.valvavan.skydroid.notification;

/**
 * A comment as a notification shows it: who wrote it and what it says.
 */
public final class DisplayComment {
  private final String authorName;
  private final String text;

  public DisplayComment(String authorName, String text) {
    this.authorName = authorName;
    this.text = text;
  }

  public String getAuthorName() {
    return authorName;
  }

  public String getText() {
    return text;
  }
}
