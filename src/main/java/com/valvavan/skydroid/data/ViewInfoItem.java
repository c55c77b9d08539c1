/*
 * Keeps a snapshot of one view's attributes taken from a ViewQueryResult and reports whether a
 * newer result changed it. Construction copies the id and type once, then fills the mutable fields
 * through updateCore. updateFromQueryResult reuses updateCore for later results of the same view
 * id. Equality and hashing use the id alone, while areExactlyTheSame compares the stored
 * attributes. A private no-args constructor lets Gson create instances through
 * GsonInstanceCreator.
 */
package com.valvavan.skydroid.data;

import com.google.gson.InstanceCreator;
import com.valvavan.util.Preconditions;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import valvavan.UserId;
import valvavan.views.ViewId;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

/**
 * ViewInfoItem is a wrapper around the RPC level ViewQueryResult, holding the view's id, type, name,
 * public and link flags, modification date and user ids.
 */
public final class ViewInfoItem extends DataItem {
  private ViewId id;
  private ViewType type;
  private boolean isPublic;
  private boolean isLink;
  private Date dateModified;
  private List<UserId> userIds;

  /**
   * This constructor is a noargs constructor used by the Gson library.
   */
  private ViewInfoItem() {
    // no implementation
  }

  /**
   * Creates an item from the given query result. Use {@link #createFromQueryResult(ViewQueryResult)}.
   */
  private ViewInfoItem(ViewQueryResult viewQueryResult) {
    Preconditions.checkNotNull(viewQueryResult);
    this.id = viewQueryResult.getViewId();
    this.type = viewQueryResult.getType();
    // Passing true makes every field be set. It is also needed because, with updated already true,
    // the short-circuit skips getName() and the equals calls on dateModified and userIds, which
    // are still unset here.
    updateCore(viewQueryResult, true);
  }

  /**
   * Factory method to create ViewInfoItem.
   */
  public static ViewInfoItem createFromQueryResult(ViewQueryResult viewQueryResult) {
    return new ViewInfoItem(viewQueryResult);
  }

  /**
   * Returns true when any field changed, or always when initialized is true.
   */
  private boolean updateCore(ViewQueryResult viewQueryResult, boolean initialized) {
    boolean updated = initialized;

    final boolean isPublic = viewQueryResult.isPublic();
    if(isPublic != this.isPublic) {
      this.isPublic = isPublic;
      updated = true;
    }

    final boolean isLink = viewQueryResult.isLink();
    if(isLink != this.isLink) {
      this.isLink = isLink;
      updated = true;
    }

    final String name = viewQueryResult.getName();
    // Once any earlier field has changed, every later field is rewritten even if equal; e.g. a
    // result that only flips isPublic also reassigns the name, date and user ids. Otherwise each
    // field is compared with its stored value.
    if (updated || !getName().equals(name)) {
      setName(name);
      updated = true;
    }

    final Date date = viewQueryResult.getDate();
    if (updated || !this.dateModified.equals(date)) {
      this.dateModified = date;
      updated = true;
    }

    final List<UserId> userIds = viewQueryResult.getUserIds();
    if(updated || !this.userIds.equals(userIds)) {
      // Stored as an unmodifiable view, so callers of getUserIds cannot change the list through
      // it.
      this.userIds = Collections.unmodifiableList(userIds);
      updated = true;
    }

    return updated;
  }

  public final boolean updateFromQueryResult(ViewQueryResult viewQueryResult) {
    Preconditions.checkNotNull(viewQueryResult);
    // A result for a different view is rejected with IllegalArgumentException rather than merged.
    if (!this.id.equals(viewQueryResult.getViewId())) {
      throw new IllegalArgumentException("Cannot update from different viewId. Current: "
          + this.id + ", new: " + viewQueryResult.getViewId());
    }

    return updateCore(viewQueryResult, false);
  }

  public boolean isPublic() {
    return isPublic;
  }

  public boolean isLink() {
    return isLink;
  }

  public List<UserId> getUserIds() {
    return userIds;
  }

  public boolean isShared() {
    return !userIds.isEmpty();
  }

  public ViewId getId() {
    return id;
  }

  public ViewType getType() {
    return type;
  }

  public Date getDateModified() {
    return dateModified;
  }

  @Override
  public int hashCode() {
    // The hash uses the id only, matching equals.
    return getId().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if(o == this) {
      return true;
    }

    if(o instanceof ViewInfoItem) {
      ViewInfoItem item = (ViewInfoItem) o;
      return item.getId().equals(getId());
    }

    return false;
  }

  /**
   * Compares every stored attribute except the name; dateModified may be null on either side.
   */
  public boolean areExactlyTheSame(ViewInfoItem viewInfoItem) {
    if (viewInfoItem == null) {
      return false;
    }
    return this.getId().equals(viewInfoItem.getId()) &&
        this.getType().equals(viewInfoItem.getType()) &&
        this.isPublic() == viewInfoItem.isPublic() &&
        this.isLink() == viewInfoItem.isLink() &&
        (this.getDateModified() == null
            ? viewInfoItem.getDateModified() == null
            : this.getDateModified().equals(viewInfoItem.getDateModified())) &&
        this.getUserIds().equals(viewInfoItem.getUserIds());
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ViewInfoItem: ")
        .append("name: ").append(getName())
        .append(", id: ").append(getId().getHexString())
        .append(", type: ").append(getType())
        .append(", shared:").append(isShared())
        .append(", public: ").append(isPublic())
        .append(", link: ").append(isLink());

    return builder.toString();
  }

  /**
   * Orders items by modification date, newest first, with missing dates last.
   */
  public static class DateComparator implements Comparator<ViewInfoItem> {

    @Override
    public int compare(ViewInfoItem lhs, ViewInfoItem rhs) {
      Date ldate = lhs.dateModified;
      Date rdate = rhs.dateModified;

      // Items with a null date sort after all items that have one.
      if (ldate == null && rdate == null) {
        return 0;
      } else if (ldate == null) {
        return 1;
      } else if (rdate == null) {
        return -1;
      }

      // The arguments are reversed to put the newest first: when lhs is newer, the result is
      // negative.
      return rdate.compareTo(ldate);
    }
  }

  /**
   * Instance creator for Gson that uses the private no-args constructor.
   */
  public static class GsonInstanceCreator implements InstanceCreator<ViewInfoItem> {
    @Override
    public ViewInfoItem createInstance(Type type) {
      return new ViewInfoItem();
    }
  }
}
