/*
 * Represents a server-side view as a cluster whose document query and metadata come from
 * constructor arguments or a ViewInfoItem. The constructor builds a query proxy for the view's
 * documents, or takes one from the caller. loadExtraData resolves the member ids into UserInfo
 * objects through the user cache, and it publishes an internal update event when fetched users
 * arrive or the fetch fails. getName falls back to a name built from those users when the view has
 * none. Identity is the view id alone: equals compares it, and updateFromViewCluster refuses a
 * cluster with a different id.
 */
package com.valvavan.skydroid.data;

import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.ViewEvent;
import com.valvavan.util.Preconditions;

import java.util.Date;
import java.util.List;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;
import valvavan.document.DocumentResult;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.views.ViewId;
import valvavan.views.ViewType;

/**
 * A ViewCluster represents a view from cloud server
 */
public class ViewCluster extends Cluster {
  private static final String TAG = "ViewCluster";
  private final ViewType type;
  private boolean isPublic;
  private boolean isLink;
  /**
   * Member ids; an empty list means the view is not shared, see isShared.
   */
  private List<UserId> userIds;
  private String viewName;
  /**
   * True when no explicit name is set, so that getName builds one; the constructors and setName
   * keep it in step with viewName.
   */
  private boolean isDerivedName;
  private Date dateModified;
  /**
   * Null until user data is known; an empty cached result is also stored as null.
   */
  private List<UserInfo> userInfos;

  /**
   * Every cluster made here uses CategoryGroup.COLLECTION and the default query from
   * buildQueryProxy.
   */
  public static ViewCluster create(ViewType type, ViewId id, String name, Date dateModified,
                                   List<UserId> userIds, boolean isPublic, boolean isLink) {

    return new ViewCluster(type, id, name, dateModified, userIds, isPublic, isLink,
        CategoryGroup.COLLECTION);
  }

  public static ViewCluster createFromViewInfo(ViewInfoItem viewInfoItem) {
    return create(viewInfoItem.getType(),
        viewInfoItem.getId(),
        viewInfoItem.getName(),
        viewInfoItem.getDateModified(),
        viewInfoItem.getUserIds(),
        viewInfoItem.isPublic(),
        viewInfoItem.isLink());
  }

  protected ViewCluster(ViewType type,
                        ViewId viewId,
                        String name,
                        Date dateModified,
                        List<UserId> userIds,
                        boolean isPublic,
                        boolean isLink,
                        CategoryGroup categoryGroup) {
    super(viewId, categoryGroup, buildQueryProxy(viewId));
    this.viewName = name;
    // A null or empty name marks the name as derived.
    this.isDerivedName = TextUtils.isEmpty(name);
    this.type = type;
    this.dateModified = dateModified;
    this.userIds = userIds;
    this.isPublic = isPublic;
    this.isLink = isLink;
  }

  protected ViewCluster(ViewType type,
                        ViewId viewId,
                        String name,
                        Date dateModified,
                        List<UserId> userIds,
                        boolean isPublic,
                        boolean isLink,
                        CategoryGroup categoryGroup,
                        QueryProxy<DocumentItem, ? extends DocumentResult> queryProxy) {
    // Same as the constructor above, but with a caller-supplied query proxy in place of the
    // default one.
    super(viewId, categoryGroup, queryProxy);
    this.viewName = name;
    this.isDerivedName = TextUtils.isEmpty(name);
    this.type = type;
    this.dateModified = dateModified;
    this.userIds = userIds;
    this.isPublic = isPublic;
    this.isLink = isLink;
  }

  protected final static QueryProxy<DocumentItem, ? extends DocumentResult> buildQueryProxy(ViewId viewId) {
    // Throws rather than build a query with no view to scope it to.
    if (viewId == null) {
      throw new IllegalStateException("No viewId to build query!!");
    }

    // Sorted by UI category, then by sort date, both descending, so within a category the newest
    // documents come first.
    DocumentQuery.Builder queryBuilder = DocumentQuery
        .forView(viewId)
        .withDefaultAttributes()
        .withAudioAttributes()
        .orderBy(MetadataKey.UI_CATEGORY, AbstractQuery.SortOrder.DESCENDING)
        .orderBy(MetadataKey.SORT_DATE, AbstractQuery.SortOrder.DESCENDING);

    return new CppQueryProxy<>(queryBuilder, createConverter(viewId));
  }

  @Override
  protected void loadExtraData(SkydroidValvavan valvavan) {
    // With no member ids there is nothing to look up, and userInfos keeps its current value.
    if (userIds != null && !userIds.isEmpty()) {
      // getAndFetch returns what the cache already holds, sorted here by first name, and reports
      // freshly fetched users through the callback.
      List<UserInfo> cachedUserInfos = UserInfoCache.sortUsersByFirstName(valvavan.getUserInfoCache().getAndFetch(userIds, getViewId(), new UserInfoCache.OnUsersLoaded() {
        @Override
        public void onLoaded(List<UserInfo> fetchedUserInfos) {
          if (fetchedUserInfos != null) {
            // Fetched users replace the list, and the event lets listeners such as
            // ViewClusterArray refresh this cluster.
            userInfos = fetchedUserInfos;
            SkydroidEventBus
                .getInstance()
                .publishAsync(new ViewEvent.ViewInternalUpdateEvent(ViewCluster.this));
          }
        }

        @Override
        public void onFailed(Exception e) {
          // A failed fetch still publishes the update event and leaves userInfos unchanged.
          SkydroidEventBus
              .getInstance()
              .publishAsync(new ViewEvent.ViewInternalUpdateEvent(ViewCluster.this));
          /* TODO handle failure? */
        }
      }));

      // An empty cache result is stored as null, so hasLoadedUsers and isLoadingDerivedName still
      // treat the users as not loaded.
      userInfos = cachedUserInfos.isEmpty() ? null : cachedUserInfos;
    }
  }

  public boolean isLoadingDerivedName() {
    // True while the name must come from users who are not known yet: no explicit name, at least
    // one member, and no user data.
    return isDerivedName() && isShared() && (getUserInfos() == null);
  }

  public List<UserInfo> getUserInfos() {
    return userInfos;
  }

  public boolean hasLoadedUsers() {
    return userInfos != null;
  }

  @Override
  public String getName() {
    if (TextUtils.isEmpty(viewName)) {
      if (userInfos == null) {
        // With no user data yet, the default personal collection name is shown.
        return SkydroidApplication.getInstance().getString(R.string.collections_personal_default_name);
      }
      // The built name is not stored in viewName, so later calls rebuild it from the latest users.
      // isDerivedName stays true.
      return CollectionUtils.buildCollectionName(isShared(), isPublic(), userInfos, dateModified);
    }
    return viewName;
  }

  @Override
  public String getDebugName() {
    return "ViewCluster : " + getViewId().getHexString();
  }

  public ViewType getType() {
    return type;
  }

  public boolean isShared() {
    return !userIds.isEmpty();
  }

  public boolean isPublic() {
    return isPublic;
  }

  public boolean isLink() {
    return isLink;
  }

  public void setPublic(boolean isPublic) {
    // The local flag changes before the server operation is requested, so isPublic reflects the
    // new value at once.
    this.isPublic = isPublic;
    SkydroidValvavan.doWithSession(new SkydroidValvavan.ValvavanCallback<Object, Boolean>() {
      @Override
      public Boolean withValvavan(SkydroidValvavan valvavan, Object... params) {
        // The share context uses the FILE category and zeros for its two numeric arguments.
        ActivityContext.Share activityContext = valvavan
            .getActivityContextFactory()
            .createShare(ActivityContext.FileCategory.FILE, 0, 0);
        valvavan.getOperationsManager().setPublicVisibility(ViewCluster.this, isPublic, activityContext);
        return null;
      }
    });

    // The event is published after doWithSession returns and does not depend on the callback's
    // result.
    SkydroidEventBus
            .getInstance()
            .publishAsync(new ViewEvent.ViewSetPublicEvent(getViewId(), isPublic));
  }

  public List<UserId> getUserIds() {
    return userIds;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ViewCluster)) return false;

    ViewCluster that = (ViewCluster) o;
    // Equality uses the view id only; the name, flags and users are ignored.
    if (!getViewId().equals(that.getViewId())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + getViewId().hashCode();
    return result;
  }

  public void setName(String name) {
    this.viewName = name;
    // Setting the name to null or "" turns derived naming back on.
    isDerivedName = TextUtils.isEmpty(this.viewName);
  }

  public boolean isDerivedName() {
    return isDerivedName;
  }

  public Date getDateModified() {
    return dateModified;
  }

  public final void updateFromViewCluster(ViewCluster viewCluster) {
    Preconditions.checkNotNull(viewCluster);
    // Only a cluster for the same view may be merged in; another id throws
    // IllegalArgumentException.
    if (!getViewId().equals(viewCluster.getViewId())) {
      throw new IllegalArgumentException("Cannot update from different viewId. Current: "
          + getViewId() + ", new: " + viewCluster.getViewId());
    }

    // Flags, date and member ids are copied; the type and any loaded userInfos stay as they are.
    this.isPublic = viewCluster.isPublic;
    this.isLink = viewCluster.isLink;
    this.dateModified = viewCluster.getDateModified();
    this.userIds = viewCluster.getUserIds();

    // A derived name on the source is not copied, because the source's getName would return a
    // built or default string, and copying it would replace a real name set here.
    if (!viewCluster.isDerivedName()) {
      setName(viewCluster.getName());
    }
  }
}
