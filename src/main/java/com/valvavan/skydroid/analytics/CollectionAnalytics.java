/*
 * Turns collection actions (share, get link, import, invite, view, rename, leave, remove, toggle
 * public and link management) into analytics events. Each public static log method builds one or
 * more nested event objects and calls track() on each. logShare and logImport choose which events
 * to build from flags held in the immutable ShareData and ImportData holders, so a single logShare
 * call can track two events. Most events extend AbstractCollectionEvent, which records the
 * affected items or uploads and a required Source. The others extend AbstractAnalyticsEvent
 * directly and set every property themselves.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent.Source;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.Preconditions;

import java.util.Collections;
import java.util.List;

public class CollectionAnalytics {

  /**
   * Property labels used by more than one nested event are kept here, so each of those events
   * writes the same key.
   */
  private static final String alreadySharedLabel = "Already shared";
  private static final String existingUserCountLabel = "Existing user count";
  private static final String inviteeCountLabel = "Invitee count";
  private static final String searchActivityLabel = "Search activity";
  private static final String userFlowLabel = "User flow";

  /**
   * Only the static log methods are meant to be used, so the class cannot be instantiated.
   */
  private CollectionAnalytics() {
  }

  /**
   * A null list is allowed here because LeaveCollectionEvent replaces it with an empty list before
   * the base constructor sees it.
   */
  public static void logLeaveCollection(List<? extends DocumentItem> items) {
    new LeaveCollectionEvent(items).track();
  }

  /**
   * Unlike the leave, rename and view events, this passes items through unchanged, null included.
   */
  public static void logRemoveFromCollection(List<? extends DocumentItem> items, boolean isShared, boolean isPublic) {
    new RemoveFromCollectionEvent(items, isShared, isPublic).track();
  }

  public static void logRenameCollection(List<? extends DocumentItem> items) {
    new RenameCollectionEvent(items).track();
  }

  /**
   * items is dereferenced for its size, so it must be non-null.
   */
  public static void logTogglePublic(List<? extends DocumentItem> items, boolean isPublic, boolean isShared, int recipientCount) {
    new TogglePublicEvent(items, isPublic, isShared, recipientCount).track();
  }

  /**
   * Event choice has a fixed priority: isGetLink wins over isShared. For example, isGetLink=true
   * with isShared=true tracks only GetLinkEvent and ShareLinkEvent, and no Share event.
   * isShared=true with isGetLink=false tracks a Share event plus a create event (isNew) or an add
   * event (not new). If both flags are false, only AddToPersonalCollectionEvent is tracked.
   */
  public static void logShare(ShareData shareData) {
    if (shareData.isGetLink) {
      new GetLinkEvent(shareData.items, Source.fromCategoryGroup(shareData.group), shareData.searchActivity).track();
      // A get-link action therefore produces two tracked events, the second built from the same
      // category group.
      logShareLink(shareData.group);
    } else if (shareData.isShared) {
      new SharingAnalyticsEvent(shareData.items, Source.fromCategoryGroup(shareData.group), shareData.audienceSize, shareData.isNew, shareData.isNamed, shareData.isPublic, shareData.searchActivity).track();

      if (shareData.isNew) {
        // The audience size is passed into the invitee count parameter, so it is recorded under
        // the "Invitee count" label.
        new CreateSharedCollectionAnalyticsEvent(shareData.items, Source.fromCategoryGroup(shareData.group), shareData.audienceSize, shareData.isNamed, shareData.searchActivity).track();
      } else {
        // Here the audience size fills the existing user count parameter and is recorded under
        // "Existing user count".
        new AddToSharedCollectionAnalyticsEvent(shareData.items, Source.fromCategoryGroup(shareData.group), shareData.audienceSize, shareData.isNamed, shareData.isPublic, shareData.searchActivity, shareData.fromSiv).track();
      }
    } else {
      new AddToPersonalCollectionEvent(shareData.items, shareData.isNew, Source.fromCategoryGroup(shareData.group)).track();
    }
  }

  public static void logInvite(InviteData inviteData) {
    new InviteToCollectionEvent(inviteData).track();
  }

  /**
   * Tracks only the Share event. It skips the get-link check and the create/add follow-up event
   * that logShare adds.
   */
  public static void logSharing(ShareData shareData) {
    new SharingAnalyticsEvent(shareData.items, Source.fromCategoryGroup(shareData.group), shareData.audienceSize, shareData.isNew, shareData.isNamed, shareData.isPublic, shareData.searchActivity).track();
  }

  public static void logViewCollection(List<? extends DocumentItem> items, boolean isShared, boolean isPublic) {
    new ViewCollectionEvent(items, isShared, isPublic).track();
  }

  public static void logViewPublishedCollection(List<? extends DocumentItem> items) {
    new ViewPublishedCollectionEvent(items).track();
  }

  /**
   * existingUserCount is recorded only on the shared branch. The personal import event ignores it.
   */
  public static void logImport(ImportData importData) {
    if (importData.isShared) {
      new ImportToSharedCollectionEvent(importData.uploads, importData.isPublic, importData.isNamed, importData.existingUserCount, importData.source).track();
    } else {
      new ImportToPersonalCollectionEvent(importData.uploads, importData.isPublic, importData.isNamed, importData.source).track();
    }
  }

  /**
   * The Source mapped from the group must be non-null, because ShareLinkEvent calls getValue() on
   * it.
   */
  public static void logShareLink(CategoryGroup categoryGroup) {
    new ShareLinkEvent(Source.fromCategoryGroup(categoryGroup)).track();
  }

  public static void logManageLinks() {
    new ManageLinksEvent().track();
  }

  public static void logDeleteLink() {
    new DeleteLinkEvent().track();
  }

  /**
   * Immutable argument bundle for logInvite. InviteToCollectionEvent reads its private fields
   * directly, which Java permits because both are nested in the same outer class.
   */
  public static final class InviteData {
    private final boolean alreadyShared;
    private final boolean isNamed;
    private final int existingUserCount;
    private final int inviteeCount;

    /**
     * The parameter order (counts first, then flags) differs from the field order, so callers must
     * match this signature rather than the field layout.
     */
    public InviteData(int existingUserCount, int inviteeCount, boolean isNamed, boolean alreadyShared) {
      this.alreadyShared = alreadyShared;
      this.isNamed = isNamed;
      this.existingUserCount = existingUserCount;
      this.inviteeCount = inviteeCount;
    }
  }

  /**
   * Immutable argument bundle for logImport. The uploads list reference is stored as given, not
   * copied.
   */
  public static final class ImportData {
    private final List<UploadInfo> uploads;
    private final Source source;
    private final boolean isNamed;
    private final boolean isShared;
    private final boolean isPublic;
    private final int existingUserCount;

    public ImportData(List<UploadInfo> uploads, Source source, boolean isNamed, boolean isShared, boolean isPublic, int existingUserCount) {
      this.uploads = uploads;
      this.source = source;
      this.isNamed = isNamed;
      this.isShared = isShared;
      this.isPublic = isPublic;
      this.existingUserCount = existingUserCount;
    }
  }

  /**
   * Immutable argument bundle for logShare and logSharing. Its boolean flags select which events
   * logShare builds and fill their properties.
   */
  public static final class ShareData {
    private final List<DocumentItem> items;
    private final CategoryGroup group;
    private final boolean isNew;
    private final boolean isNamed;
    private final boolean isShared;
    private final boolean isPublic;
    private final int audienceSize;
    private final boolean searchActivity;
    private final boolean fromSiv;
    private final boolean isGetLink;

    /**
     * Seven of the ten parameters are adjacent booleans, so positional mistakes compile silently.
     * Keep argument order aligned with this list.
     */
    public ShareData(List<DocumentItem> items, CategoryGroup group, boolean isNew, boolean isNamed, boolean isShared, boolean isPublic, int audienceSize, boolean searchActivity, boolean fromSiv, boolean isGetLink) {
      this.items = items;
      this.group = group;
      this.isNew = isNew;
      this.isNamed = isNamed;
      this.isShared = isShared;
      this.isPublic = isPublic;
      this.audienceSize = audienceSize;
      this.searchActivity = searchActivity;
      this.fromSiv = fromSiv;
      this.isGetLink = isGetLink;
    }

    /**
     * Derives the collection facts from the cluster, with isNew fixed to false. Example: a cluster
     * whose name is not derived and which has 3 user ids gives isNamed=true and audienceSize=3. If
     * that cluster is shared and isGetLink is false, logShare then tracks
     * AddToSharedCollectionAnalyticsEvent.
     */
    public ShareData(ViewCluster viewCluster, List<DocumentItem> items, CategoryGroup group, boolean searchActivity, boolean fromSiv, boolean isGetLink) {
      this(items, group, false, !viewCluster.isDerivedName(), viewCluster.isShared(), viewCluster.isPublic(), viewCluster.getUserIds().size(), searchActivity, fromSiv, isGetLink);
    }
  }

  private static class AddToPersonalCollectionEvent extends AbstractCollectionEvent {

    /**
     * The event name says "private" although the class and the method that picks it speak of a
     * personal collection. The same holds for the import variant.
     */
    private static final String eventName = "Add to private collection";

    public AddToPersonalCollectionEvent(List<? extends DocumentItem> items,
                                        boolean isNew, Source source) {
      super(eventName, items, source);
      setProperty("New", isNew);
    }
  }

  private static class AddToSharedCollectionAnalyticsEvent extends AbstractCollectionEvent {

    private static final String eventName = "Add to shared collection";
    /**
     * Only this event records the SIV flag, and only when logShare takes the shared, not-new
     * branch.
     */
    private static final String fromSivLabel = "From SIV";

    /**
     * logShare supplies ShareData.audienceSize as existingUserCount.
     */
    public AddToSharedCollectionAnalyticsEvent(List<? extends DocumentItem> items,
                                               Source source, int existingUserCount, boolean isNamed, boolean isPublic, boolean searchActivity, boolean fromSiv) {
      super(eventName, items, source);
      setProperty("Named", isNamed);
      setProperty("Public", isPublic);
      setProperty(searchActivityLabel, searchActivity);
      setProperty(existingUserCountLabel, existingUserCount);
      setProperty(fromSivLabel, fromSiv);
    }
  }

  private static class CreateSharedCollectionAnalyticsEvent extends AbstractCollectionEvent {

    private static final String eventName = "Create shared collection";

    /**
     * logShare supplies ShareData.audienceSize as inviteeCount.
     */
    public CreateSharedCollectionAnalyticsEvent(List<? extends DocumentItem> items,
                                                Source source, int inviteeCount, boolean isNamed, boolean searchActivity) {
      super(eventName, items, source);
      setProperty(inviteeCountLabel, inviteeCount);
      setProperty("Named", isNamed);
      setProperty(searchActivityLabel, searchActivity);
    }
  }

  private static class GetLinkEvent extends AbstractCollectionEvent {

    private static final String eventName = "Get link";

    public GetLinkEvent(List<? extends DocumentItem> items, Source source, boolean searchActivity) {
      super(eventName, items, source);
      setProperty(searchActivityLabel, searchActivity);
    }
  }

  /**
   * Base for most collection events. Callers pass either items or uploads and leave the other
   * null. The three-argument constructor always passes null uploads, and the import events pass
   * null items.
   */
  public static abstract class AbstractCollectionEvent extends AbstractAnalyticsEvent {

    public AbstractCollectionEvent(String eventName, List<? extends DocumentItem> items,
                                   List<? extends UploadInfo> uploads, Source source) {
      super(eventName);
      // Items or uploads are recorded before the source check, so they are handled even when
      // source turns out to be null.
      trackItemsOrUploads(items, uploads);
      // Source is checked here because getValue() is called on it on the next line.
      Preconditions.checkNotNull(source);
      setProperty("Source", source.getValue());
    }

    public AbstractCollectionEvent(String eventName, List<? extends DocumentItem> items,
                                   Source source) {
      // Shortcut for item-based events: uploads is always null on this path.
      this(eventName, items, null, source);
    }
  }

  private static class ImportToPersonalCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Import to private collection";

    public ImportToPersonalCollectionEvent(List<? extends UploadInfo> uploads, boolean isPublic, boolean isNamed, Source source) {
      // Import events carry uploads instead of items, so items is null.
      super(eventName, null, uploads, source);
      setProperty("Named", isNamed);
      setProperty("Public", isPublic);
    }
  }

  private static class ImportToSharedCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Import to shared collection";

    public ImportToSharedCollectionEvent(List<? extends UploadInfo> uploads, boolean isPublic, boolean isNamed, int existingUserCount, Source source) {
      super(eventName, null, uploads, source);
      setProperty("Named", isNamed);
      setProperty("Public", isPublic);
      setProperty(existingUserCountLabel, existingUserCount);
    }
  }

  private static class LeaveCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Leave collection";

    private LeaveCollectionEvent(List<? extends DocumentItem> items) {
      // A null items list becomes Collections.emptyList(), so the base constructor always gets a
      // non-null list. Source is fixed to COLLECTIONS.
      super(eventName, items == null ? Collections.emptyList() : items, Source.COLLECTIONS);
    }

  }

  private static class RemoveFromCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Remove from collection";

    public RemoveFromCollectionEvent(List<? extends DocumentItem> items, boolean isShared, boolean isPublic) {
      super(eventName, items, Source.COLLECTIONS);
      setProperty("Shared", isShared);
      setProperty("Public", isPublic);
    }
  }

  private static class RenameCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Rename collection";

    private RenameCollectionEvent(List<? extends DocumentItem> items) {
      super(eventName, items == null ? Collections.emptyList() : items, Source.COLLECTIONS);
    }

  }

  /**
   * Extends AbstractAnalyticsEvent directly rather than AbstractCollectionEvent, so it records the
   * item count, items and Source itself.
   */
  private static final class TogglePublicEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Toggle public";
    private static final String collectionSizeLabel = "Collection size";
    private static final String recipientCountLabel = "Recipient count";

    private TogglePublicEvent(List<? extends DocumentItem> items, boolean isPublic, boolean isShared, int recipientCount) {
      super(eventName);
      // The size is read before trackItems, so items must be non-null.
      setProperty(collectionSizeLabel, items.size());
      trackItems(items);
      setProperty("Public", isPublic);
      setProperty("Shared", isShared);
      setProperty(recipientCountLabel, recipientCount);
      // Source is written from toString() of the enum constant, not from getValue() as in the
      // other events in this file.
      setProperty("Source", Source.COLLECTIONS.toString());
    }
  }

  private static class ViewCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "View collection";

    private ViewCollectionEvent(List<? extends DocumentItem> items, boolean isShared, boolean isPublic) {
      super(eventName, items == null ? Collections.emptyList() : items, Source.COLLECTIONS);
      setProperty("Shared", isShared);
      setProperty("Public", isPublic);
    }
  }

  private static class ViewPublishedCollectionEvent extends AbstractCollectionEvent {

    private static final String eventName = "Public share page view";

    private ViewPublishedCollectionEvent(List<? extends DocumentItem> items) {
      super(eventName, items == null ? Collections.emptyList() : items, Source.COLLECTIONS);
      // Sets "Source" a second time with the literal "Android". The base constructor has already
      // set it from Source.COLLECTIONS.getValue().
      setProperty("Source", "Android");
    }
  }

  private static class SharingAnalyticsEvent extends AbstractCollectionEvent {

    private static final String eventName = "Share";
    private static final String audienceSizeLabel = "Audience size";

    public SharingAnalyticsEvent(
        List<? extends DocumentItem> items, Source source, int audienceSize, boolean isNew, boolean isNamed, boolean isPublic, boolean searchActivity) {
      super(eventName, items, source);
      setProperty(audienceSizeLabel, audienceSize);
      setProperty("New", isNew);
      setProperty("Named", isNamed);
      setProperty("Public", isPublic);
      setProperty(searchActivityLabel, searchActivity);
      // The user flow follows isNew: true gives NEW_SHARED_COLLECTION, false gives
      // ADD_TO_EXISTING_SHARED_COLLECTION. The enum constant itself is passed as the value.
      setProperty(userFlowLabel, isNew ? UserFlow.NEW_SHARED_COLLECTION : UserFlow.ADD_TO_EXISTING_SHARED_COLLECTION);
    }
  }

  private static class InviteToCollectionEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Invite to collection";

    /**
     * Records the invitee count, the already-shared flag and the existing user count. Unlike the
     * collection events, it records no items and no Source.
     */
    private InviteToCollectionEvent(InviteData inviteData) {
      super(eventName);
      setProperty(inviteeCountLabel, inviteData.inviteeCount);
      setProperty(alreadySharedLabel, inviteData.alreadyShared);
      setProperty(existingUserCountLabel, inviteData.existingUserCount);
    }
  }

  /**
   * Has no items, only the Source value, so it extends AbstractAnalyticsEvent directly.
   */
  private static class ShareLinkEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Share link";

    public ShareLinkEvent(Source source) {
      super(eventName);
      setProperty("Source", source.getValue());
    }
  }

  /**
   * Carries only its event name, with no extra properties.
   */
  private static class DeleteLinkEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Delete link";

    public DeleteLinkEvent() {
      super(eventName);
    }
  }

  private static class ManageLinksEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Manage links";

    public ManageLinksEvent() {
      super(eventName);
    }
  }

  /**
   * User flow categories, each holding a display string returned by getValue().
   */
  public enum UserFlow {
    NEW_SHARED_COLLECTION("New shared collection"),
    ADD_TO_EXISTING_SHARED_COLLECTION("Add to existing shared collection"),
    ADD_USER_TO_COLLECTION("Add user to collection"),
    IMPORT_TO_COLLECTION("Import to collection");

    private final String value;

    UserFlow(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
