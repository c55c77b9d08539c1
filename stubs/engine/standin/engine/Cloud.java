/*
 * Stands in for the maker's cloud service behind the native engine: one in-memory model of
 * accounts (e-mail, password, names, confirmation, tokens), views (collections) with members and
 * documents, documents with revisions, metadata and payload files, comments, activity entries,
 * upload groups (progress), outgoing mail and pushes. The engine stand-in (natives) and the local
 * HTTP server (CloudServer) both read and change this model; every result is computed from it.
 * All state is guarded by the Cloud's monitor.
 */
package standin.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class Cloud {
  public static final String API_VERSION = "v8";
  public static final int TOS_VERSION = 1;

  // ---- registry: the engine reaches a cloud only through the endpoint it is served at
  private static final Map<String, Cloud> BY_ENDPOINT = new ConcurrentHashMap<>();

  static void register(String endpoint, Cloud cloud) {
    BY_ENDPOINT.put(normalise(endpoint), cloud);
  }

  static void unregister(String endpoint) {
    BY_ENDPOINT.remove(normalise(endpoint));
  }

  /** The cloud served at the gateway endpoint, or null when nothing answers there. */
  public static Cloud at(String endpoint) {
    return endpoint == null ? null : BY_ENDPOINT.get(normalise(endpoint));
  }

  private static String normalise(String endpoint) {
    String e = endpoint.trim().toLowerCase(Locale.ROOT);
    while (e.endsWith("/")) {
      e = e.substring(0, e.length() - 1);
    }
    return e;
  }

  // ---- records
  public static final class Account {
    public final long userId;
    public String email;
    String password;
    public String firstName = "", lastName = "";
    public boolean confirmed;
    String confirmToken;
    String affiliate;
    String promo;
    long promotionEnd;
    public final long createdAt;
    byte[] homeViewId;
    byte[] archiveViewId;
    int identityProvider;
    String identityToken;
    boolean analyticsOptIn, marketingOptIn;
    long privacyReviewedAt;
    int tosAccepted;
    boolean twoFactor;
    String twoFactorDisableCode;
    final Set<String> trustedDevices = new LinkedHashSet<>();
    final Map<String, Integer> instanceByDevice = new LinkedHashMap<>();
    final Map<Integer, String> instanceNames = new HashMap<>();
    final Map<Integer, String> pushRegistrations = new HashMap<>();
    final Set<String> readDocuments = new LinkedHashSet<>();

    Account(long userId, long createdAt) {
      this.userId = userId;
      this.createdAt = createdAt;
    }

    public String displayName() {
      String name = (firstName + " " + lastName).trim();
      return name.isEmpty() ? (email == null ? "user " + userId : email) : name;
    }
  }

  public static final class Token {
    final String auth;
    final String refresh;
    final long userId;
    final String deviceHex;
    /** Non-null for a token limited to reading one document ("readdoc" scope). */
    final String docScope;
    boolean revoked;

    Token(String auth, String refresh, long userId, String deviceHex, String docScope) {
      this.auth = auth;
      this.refresh = refresh;
      this.userId = userId;
      this.deviceHex = deviceHex;
      this.docScope = docScope;
    }
  }

  public static final class View {
    public final byte[] id;
    public String name;
    /** valvavan.views.ViewType ordinal: 1 HOME, 2 ARCHIVE, 3 OTHER. */
    public final int type;
    public final long ownerId;
    public final LinkedHashSet<Long> members = new LinkedHashSet<>();
    public boolean isPublic;
    /** Made as a share link (the unnamed view a "create link" makes), not as a collection. */
    public boolean isLink;
    public long modifiedAt;
    public boolean deleted;
    /** Document id hex to the time it was added. */
    final LinkedHashMap<String, Long> docs = new LinkedHashMap<>();

    View(byte[] id, String name, int type, long ownerId, long now) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.ownerId = ownerId;
      this.modifiedAt = now;
      members.add(ownerId);
    }

    public String hex() {
      return Ids.hex(id);
    }
  }

  public static final class Revision {
    public final byte[] revId;
    public final byte[] branchId;
    public final byte[] parentRevId;
    public final Map<Integer, Val> metadata = new HashMap<>();
    public final File payload;
    public final long uploadedAt;
    public final long uploaderId;

    Revision(byte[] revId, byte[] branchId, byte[] parentRevId, File payload, long uploadedAt,
        long uploaderId) {
      this.revId = revId;
      this.branchId = branchId;
      this.parentRevId = parentRevId;
      this.payload = payload;
      this.uploadedAt = uploadedAt;
      this.uploaderId = uploaderId;
    }

    public String string(int key) {
      Val v = metadata.get(key);
      return v == null ? null : v.text();
    }
  }

  public static final class Document {
    public final byte[] docId;
    public final byte[] masterBranch;
    public final long ownerId;
    public final List<Revision> revisions = new ArrayList<>();
    public boolean deleted;

    Document(byte[] docId, byte[] masterBranch, long ownerId) {
      this.docId = docId;
      this.masterBranch = masterBranch;
      this.ownerId = ownerId;
    }

    public Revision head() {
      return revisions.get(revisions.size() - 1);
    }

    public Revision revision(byte[] revId) {
      for (Revision r : revisions) {
        if (java.util.Arrays.equals(r.revId, revId)) {
          return r;
        }
      }
      return null;
    }

    public String hex() {
      return Ids.hex(docId);
    }
  }

  public static final class Comment {
    public final byte[] id;
    public final byte[] viewId, docId, revId, branchId;
    public final long userId;
    public final long createdAt;
    public final String body;
    boolean deleted;

    Comment(byte[] id, byte[] viewId, byte[] docId, byte[] revId, byte[] branchId, long userId,
        long createdAt, String body) {
      this.id = id;
      this.viewId = viewId;
      this.docId = docId;
      this.revId = revId;
      this.branchId = branchId;
      this.userId = userId;
      this.createdAt = createdAt;
      this.body = body;
    }
  }

  /** valvavan.activityfeed.ActivityType ordinals. */
  public static final int A_UPLOAD = 0, A_READ = 1, A_SHARE = 2, A_ADD_USER = 3, A_ONBOARDING = 4,
      A_ADD_DOCUMENT = 5, A_RENAME_VIEW = 6, A_PUBLISH_VIEW = 7, A_COPY_DOCUMENT = 8,
      A_REMOVE_USER_FROM_VIEW = 9, A_DUPLICATE = 10, A_EDIT = 11, A_ADD_COMMENT = 12,
      A_ADD_LINK = 13;

  public static final class Activity {
    public final long id;
    public final int type;
    public int fileCategory;
    public long timestamp;
    public final List<Long> initiators = new ArrayList<>();
    public final List<Long> recipients = new ArrayList<>();
    public final byte[] viewId;
    /** Document id hex to the document's id bytes, in the order they joined the activity. */
    public final LinkedHashMap<String, byte[]> docs = new LinkedHashMap<>();
    public int uploadGroupId;
    public int instanceId;
    public String previousName, newName;
    public boolean viewPublic, viewDeleted;
    public byte[] commentDoc, commentRev, commentBranch;
    public int duplicates;
    public long version;
    final String groupKey;

    Activity(long id, int type, byte[] viewId, String groupKey, long now) {
      this.id = id;
      this.type = type;
      this.viewId = viewId;
      this.groupKey = groupKey;
      this.timestamp = now;
    }
  }

  public static final class UploadGroup {
    public final long userId;
    public final int instanceId;
    public final int groupId;
    public int importSource, uploadType;
    public long totalDocs, totalBytes, uploadedDocs, uploadedBytes;
    public boolean paused, completed;
    public long firstUploadAt, lastUploadAt;
    public byte[] viewId;
    long bytesPerSecond;
    public long version;

    UploadGroup(long userId, int instanceId, int groupId) {
      this.userId = userId;
      this.instanceId = instanceId;
      this.groupId = groupId;
    }

    public long remainingSeconds() {
      long remaining = Math.max(0, totalBytes - uploadedBytes);
      if (remaining == 0 || bytesPerSecond <= 0) {
        return 0;
      }
      return (remaining + bytesPerSecond - 1) / bytesPerSecond;
    }
  }

  public static final class Mail {
    public final String to;
    public final String subject;
    public final String body;
    public final long sentAt;

    Mail(String to, String subject, String body, long sentAt) {
      this.to = to;
      this.subject = subject;
      this.body = body;
      this.sentAt = sentAt;
    }

    @Override
    public String toString() {
      return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
    }
  }

  public static final class Push {
    public final long userId;
    public final String registrationId;
    public final Map<String, String> data;

    Push(long userId, String registrationId, Map<String, String> data) {
      this.userId = userId;
      this.registrationId = registrationId;
      this.data = data;
    }
  }

  // ---- state
  private final File storage;
  private String endpoint = "";
  private long nextUserId = 1001;
  private long nextActivityId = 1;
  private int nextInstanceId = 1;
  final Map<Long, Account> accounts = new LinkedHashMap<>();
  final Map<String, Token> tokensByAuth = new HashMap<>();
  final Map<String, Token> tokensByRefresh = new HashMap<>();
  final Map<String, Long> signInTokens = new HashMap<>();
  final Map<String, View> views = new LinkedHashMap<>();
  final Map<String, Document> documents = new LinkedHashMap<>();
  final Map<String, Comment> comments = new LinkedHashMap<>();
  final List<Activity> activities = new ArrayList<>();
  final Map<String, UploadGroup> uploadGroups = new LinkedHashMap<>();
  final Map<String, Integer> promotions = new HashMap<>();
  /** Invitations to e-mail addresses that have no account yet: address to view ids. */
  final Map<String, List<String>> pendingInvites = new HashMap<>();
  private final List<Mail> outbox = new ArrayList<>();
  private final List<Push> pushes = new ArrayList<>();
  private final List<String> log = new ArrayList<>();
  private long version;
  private final CopyOnWriteArrayList<Runnable> changeListeners = new CopyOnWriteArrayList<>();

  public Cloud(File storage) {
    this.storage = storage;
    storage.mkdirs();
  }

  void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public String endpoint() {
    return endpoint;
  }

  static long now() {
    return System.currentTimeMillis();
  }

  // ---- change notification (live queries recompute on every change)
  void addChangeListener(Runnable listener) {
    changeListeners.add(listener);
  }

  void removeChangeListener(Runnable listener) {
    changeListeners.remove(listener);
  }

  /** Call after each mutation, while holding the monitor; listeners run later, on their own. */
  void changed() {
    version++;
    for (Runnable listener : changeListeners) {
      listener.run();
    }
  }

  public synchronized long version() {
    return version;
  }

  synchronized void log(long userId, String line) {
    log.add(userId + " " + new java.util.Date(now()) + " " + line);
  }

  synchronized List<String> logFor(long userId) {
    List<String> out = new ArrayList<>();
    String prefix = userId + " ";
    for (String line : log) {
      if (line.startsWith(prefix)) {
        out.add(line.substring(prefix.length()));
      }
    }
    return out;
  }

  // ---- mail and pushes
  synchronized void mail(String to, String subject, String body) {
    outbox.add(new Mail(to, subject, body, now()));
  }

  /** Mail the cloud has sent (confirmation links, two-factor codes, invitations). */
  public synchronized List<Mail> outbox() {
    return new ArrayList<>(outbox);
  }

  public synchronized List<Mail> mailTo(String email) {
    List<Mail> out = new ArrayList<>();
    for (Mail m : outbox) {
      if (m.to.equalsIgnoreCase(email)) {
        out.add(m);
      }
    }
    return out;
  }

  /** Push messages sent to registered devices. */
  public synchronized List<Push> pushes() {
    return new ArrayList<>(pushes);
  }

  private void push(long userId, Map<String, String> data) {
    Account account = accounts.get(userId);
    if (account == null) {
      return;
    }
    for (String registration : account.pushRegistrations.values()) {
      pushes.add(new Push(userId, registration, data));
    }
  }

  // ---- operator settings of the service
  /** Creates a promotion code that sign-up and the promotion check accept. */
  public synchronized void createPromotion(String code, int days) {
    promotions.put(code.trim().toUpperCase(Locale.ROOT), days);
  }

  synchronized boolean isPromotion(String code) {
    return code != null && promotions.containsKey(code.trim().toUpperCase(Locale.ROOT));
  }

  /** Turns on two-factor sign-in for an account; returns the code that disables it. */
  public synchronized String enableTwoFactor(String email) {
    Account account = byEmail(email);
    if (account == null) {
      throw new IllegalArgumentException("no account " + email);
    }
    account.twoFactor = true;
    account.trustedDevices.clear();
    account.twoFactorDisableCode = String.format(Locale.ROOT, "%08d",
        Math.abs(Ids.sha256(Ids.newToken()).hashCode()) % 100_000_000);
    return account.twoFactorDisableCode;
  }

  private int tosVersion = TOS_VERSION;

  /** Publishes new terms of service; every account must accept them at its next sign-in. */
  public synchronized void publishTermsOfService() {
    tosVersion++;
  }

  synchronized int tosVersion() {
    return tosVersion;
  }

  // ---- accounts
  synchronized Account byEmail(String email) {
    if (email == null) {
      return null;
    }
    for (Account a : accounts.values()) {
      if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
        return a;
      }
    }
    return null;
  }

  synchronized Account byIdentity(int provider, String token) {
    for (Account a : accounts.values()) {
      if (a.identityProvider == provider && token != null && token.equals(a.identityToken)) {
        return a;
      }
    }
    return null;
  }

  public synchronized Account account(long userId) {
    return accounts.get(userId);
  }

  synchronized Account createAccount(String email, String password, String first, String last,
      String affiliate, String promo, int provider, String identityToken) {
    long now = now();
    Account a = new Account(nextUserId++, now);
    a.email = email == null ? null : email.trim();
    a.password = password;
    a.firstName = first == null ? "" : first;
    a.lastName = last == null ? "" : last;
    a.affiliate = affiliate;
    a.identityProvider = provider;
    a.identityToken = identityToken;
    a.confirmed = provider != 1;
    a.tosAccepted = tosVersion;
    if (promo != null && !promo.trim().isEmpty()) {
      a.promo = promo.trim().toUpperCase(Locale.ROOT);
      a.promotionEnd = now + promotions.getOrDefault(a.promo, 0) * 86_400_000L;
    }
    accounts.put(a.userId, a);
    View home = createView(a.userId, "", 1);
    View archive = createView(a.userId, "", 2);
    a.homeViewId = home.id;
    a.archiveViewId = archive.id;
    Activity welcome = newActivity(A_ONBOARDING, home.id, null, now);
    welcome.initiators.add(a.userId);
    welcome.recipients.add(a.userId);
    List<String> invited = a.email == null ? null : pendingInvites.remove(a.email.toLowerCase(Locale.ROOT));
    if (invited != null) {
      for (String viewHex : invited) {
        View shared = views.get(viewHex);
        if (shared != null && !shared.deleted) {
          shared.members.add(a.userId);
          Activity joined = newActivity(A_ADD_USER, shared.id, null, now);
          joined.initiators.add(shared.ownerId);
          joined.recipients.add(a.userId);
        }
      }
    }
    if (!a.confirmed) {
      sendConfirmation(a);
    }
    log(a.userId, "account created");
    changed();
    return a;
  }

  synchronized void sendConfirmation(Account a) {
    a.confirmToken = Ids.newToken();
    mail(a.email, "Confirm your e-mail address",
        "Open " + endpoint + "/confirm?token=" + a.confirmToken + " to confirm your account.");
  }

  /** Follows a confirmation link; false when the token is unknown. */
  public synchronized boolean confirm(String token) {
    for (Account a : accounts.values()) {
      if (token != null && token.equals(a.confirmToken)) {
        a.confirmed = true;
        a.confirmToken = null;
        log(a.userId, "e-mail confirmed");
        changed();
        return true;
      }
    }
    return false;
  }

  synchronized boolean checkPassword(Account a, String password) {
    return a.password != null && a.password.equals(password);
  }

  synchronized Token issueToken(long userId, String deviceHex) {
    Token t = new Token(Ids.newToken(), Ids.newToken(), userId, deviceHex, null);
    tokensByAuth.put(t.auth, t);
    tokensByRefresh.put(t.refresh, t);
    log(userId, "signed in on device " + deviceHex);
    return t;
  }

  /** A new access token for a refresh token, or null when the refresh token is revoked. */
  synchronized Token refresh(String refreshToken) {
    Token old = tokensByRefresh.get(refreshToken);
    if (old == null || old.revoked || accounts.get(old.userId) == null) {
      return null;
    }
    old.revoked = true;
    tokensByAuth.remove(old.auth);
    Token t = new Token(Ids.newToken(), old.refresh, old.userId, old.deviceHex, null);
    tokensByAuth.put(t.auth, t);
    tokensByRefresh.put(t.refresh, t);
    return t;
  }

  synchronized Token documentToken(String refreshToken, String scope) {
    Token parent = tokensByRefresh.get(refreshToken);
    if (parent == null || parent.revoked) {
      return null;
    }
    Token t = new Token(Ids.newToken(), Ids.newToken(), parent.userId, parent.deviceHex, scope);
    tokensByAuth.put(t.auth, t);
    return t;
  }

  synchronized Token validToken(String auth) {
    Token t = auth == null ? null : tokensByAuth.get(auth);
    return t == null || t.revoked ? null : t;
  }

  synchronized boolean isValid(String auth, String refresh, long userId) {
    Token t = auth == null ? null : tokensByAuth.get(auth);
    if (t != null && !t.revoked && t.userId == userId) {
      return true;
    }
    Token r = refresh == null ? null : tokensByRefresh.get(refresh);
    return r != null && !r.revoked && r.userId == userId;
  }

  synchronized void revoke(String refresh) {
    Token t = refresh == null ? null : tokensByRefresh.get(refresh);
    if (t != null) {
      for (Token each : tokensByAuth.values()) {
        if (each.refresh.equals(refresh)) {
          each.revoked = true;
        }
      }
      t.revoked = true;
      log(t.userId, "signed out");
    }
  }

  synchronized String newSignInToken(Account a) {
    String token = Ids.newToken();
    signInTokens.put(token, a.userId);
    return token;
  }

  synchronized Account bySignInToken(String token) {
    Long userId = token == null ? null : signInTokens.get(token);
    return userId == null ? null : accounts.get(userId);
  }

  synchronized int instanceFor(Account a, String deviceHex) {
    Integer id = a.instanceByDevice.get(deviceHex);
    if (id == null) {
      id = nextInstanceId++;
      a.instanceByDevice.put(deviceHex, id);
    }
    return id;
  }

  synchronized String instanceName(long userId, int instanceId) {
    Account a = accounts.get(userId);
    return a == null ? null : a.instanceNames.get(instanceId);
  }

  // ---- views
  synchronized View createView(long ownerId, String name, int type) {
    View v = new View(Ids.newId(), name, type, ownerId, now());
    views.put(v.hex(), v);
    changed();
    return v;
  }

  public synchronized View view(byte[] id) {
    return id == null ? null : views.get(Ids.hex(id));
  }

  synchronized boolean canRead(long userId, View v) {
    return v != null && !v.deleted && (v.members.contains(userId) || v.isPublic);
  }

  synchronized List<View> viewsOf(long userId) {
    List<View> out = new ArrayList<>();
    for (View v : views.values()) {
      if (!v.deleted && v.members.contains(userId)) {
        out.add(v);
      }
    }
    return out;
  }

  // ---- documents
  public synchronized Document document(byte[] docId) {
    return docId == null ? null : documents.get(Ids.hex(docId));
  }

  /** Head revisions of the documents in a view, in the order they were added. */
  synchronized List<Document> documentsIn(View v) {
    List<Document> out = new ArrayList<>();
    for (String hex : v.docs.keySet()) {
      Document d = documents.get(hex);
      if (d != null && !d.deleted) {
        out.add(d);
      }
    }
    return out;
  }

  File storeFile(File source) throws IOException {
    File target = newPayloadFile();
    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return target;
  }

  /** A new file in the cloud's payload storage. */
  File newPayloadFile() {
    storage.mkdirs();
    return new File(storage, Ids.newToken());
  }

  // ---- activities
  Activity newActivity(int type, byte[] viewId, String groupKey, long now) {
    Activity a = new Activity(nextActivityId++, type, viewId, groupKey, now);
    activities.add(a);
    return a;
  }

  /** The activity collecting changes of one kind by one user (an upload group, a share). */
  Activity groupedActivity(int type, byte[] viewId, String groupKey, long userId) {
    for (int i = activities.size() - 1; i >= 0; i--) {
      Activity a = activities.get(i);
      if (a.type == type && groupKey != null && groupKey.equals(a.groupKey)) {
        return a;
      }
    }
    Activity a = newActivity(type, viewId, groupKey, now());
    a.initiators.add(userId);
    View v = view(viewId);
    if (v != null) {
      for (long member : v.members) {
        if (member != userId) {
          a.recipients.add(member);
        }
      }
    }
    return a;
  }

  void touch(Activity a) {
    a.timestamp = now();
    a.version++;
    for (long recipient : a.recipients) {
      Map<String, String> data = new HashMap<>();
      data.put("activity_id", Long.toString(a.id));
      data.put("activity_type", Integer.toString(a.type));
      if (a.viewId != null) {
        data.put("view_id", Ids.hex(a.viewId));
      }
      push(recipient, data);
    }
  }

  synchronized boolean canSee(long userId, Activity a) {
    if (a.initiators.contains(userId) || a.recipients.contains(userId)) {
      return true;
    }
    View v = view(a.viewId);
    return v != null && !v.deleted && v.members.contains(userId) && a.type != A_ONBOARDING;
  }

  // ---- upload groups
  static String groupKey(long userId, int instanceId, int groupId) {
    return userId + ":" + instanceId + ":" + groupId;
  }

  synchronized UploadGroup uploadGroup(long userId, int instanceId, int groupId, boolean create) {
    String key = groupKey(userId, instanceId, groupId);
    UploadGroup g = uploadGroups.get(key);
    if (g == null && create) {
      g = new UploadGroup(userId, instanceId, groupId);
      uploadGroups.put(key, g);
    }
    return g;
  }

  synchronized List<UploadGroup> uploadGroupsOf(long userId) {
    List<UploadGroup> out = new ArrayList<>();
    for (UploadGroup g : uploadGroups.values()) {
      if (g.userId == userId) {
        out.add(g);
      }
    }
    return out;
  }

  // ---- comments
  synchronized List<Comment> commentsOn(byte[] docId, byte[] branchId) {
    List<Comment> out = new ArrayList<>();
    for (Comment c : comments.values()) {
      if (!c.deleted && java.util.Arrays.equals(c.docId, docId)
          && (branchId == null || java.util.Arrays.equals(c.branchId, branchId))) {
        out.add(c);
      }
    }
    return out;
  }

  synchronized Comment comment(byte[] id) {
    return id == null ? null : comments.get(Ids.hex(id));
  }

  // ---- queries for the HTTP side
  synchronized List<Account> allAccounts() {
    return Collections.unmodifiableList(new ArrayList<>(accounts.values()));
  }
}
