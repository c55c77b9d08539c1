/*
 * Stands in for the native task objects behind valvavan.tasks.* (upload, copy, delete, metadata
 * update, revert, cut video, view create/rename/publish/invite/remove user, add/remove document,
 * comments, reads, push registration, instance name, upload groups). A task is created by its
 * nCreate native, gets its ids when queued, and runs on the engine worker (Scheduler), where it
 * changes the Cloud model as the acting session's user.
 */
package standin.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Task {
  public enum Kind {
    UPLOAD, UPDATE_METADATA, CUT_VIDEO, REVERT, CREATE_UPLOAD_ACTIVITY, RECORD_READ, ADD_TO_VIEW,
    COPY, REMOVE_FROM_VIEW, DELETE_DOCUMENT, CREATE_VIEW, RENAME_VIEW, SET_PUBLIC, INVITE_USER,
    REMOVE_USER, ADD_COMMENT, DELETE_COMMENT, REGISTER_PUSH, SET_INSTANCE_NAME,
    UPDATE_UPLOAD_GROUP
  }

  /** valvavan.tasks.AbstractTask.State ordinals. */
  public static final int INITIAL = 0, WAITING = 1, WAITING_PAUSED = 2, PROCESSING = 3,
      PROCESSING_PAUSED = 4, SUCCEEDED = 5, FAILED = 6, CANCELLED = 7;

  // UpError domains and codes (valvavan.core.UpError).
  static final String MUTATIONS = "MUTATIONS", UPLOADER = "UPLOADER", SCHEDULER = "SCHEDULER";
  static final long OPERATION_FAILED = 1, INVALID_ARGUMENT = 2, INTERNAL_ERROR = 3,
      NETWORK_ERROR = 4, ERROR_PAYLOAD = 5, DUPLICATE = 6;

  private static final AtomicLong NEXT_ID = new AtomicLong(1);

  public final long id = NEXT_ID.getAndIncrement();
  public final Kind kind;
  volatile int state = INITIAL;
  long queueId;
  boolean paused;
  Scheduler scheduler;
  Err error;

  // parameters
  byte[] viewId, docId, revId, branchId, commentId;
  String text;
  File file;
  long length;
  Map<Integer, Val> metadata = new HashMap<>();
  int[] keysToRemove = new int[0];
  long[] segments = new long[0];
  boolean flag, prune;
  long number;
  int action;
  ActivityCtx ctx;

  // results (set when queued / done)
  byte[] createdDocId, createdRevId, createdBranchId, createdViewId, createdCommentId;

  public Task(Kind kind) {
    this.kind = kind;
  }

  /** The error a failed task reports (becomes a valvavan.core.UpError). */
  public static final class Err {
    public final String domain;
    public final long code;
    public final String message;

    Err(String domain, long code, String message) {
      this.domain = domain;
      this.code = code;
      this.message = message;
    }

    @Override
    public String toString() {
      return domain + "/" + code + ": " + message;
    }
  }

  static final class Failure extends Exception {
    final Err err;

    Failure(String domain, long code, String message) {
      super(message);
      err = new Err(domain, code, message);
    }
  }

  /** Ids a task creates are known as soon as it is queued. */
  void assignIds() {
    switch (kind) {
      case UPLOAD:
        createdDocId = docId != null ? docId : Ids.newId();
        createdBranchId = branchId != null ? branchId : Ids.newId();
        createdRevId = Ids.newId();
        break;
      case UPDATE_METADATA:
      case CUT_VIDEO:
      case REVERT:
        createdDocId = docId;
        createdBranchId = branchId;
        createdRevId = Ids.newId();
        break;
      case COPY:
        createdDocId = Ids.newId();
        createdBranchId = Ids.newId();
        createdRevId = Ids.newId();
        break;
      case CREATE_VIEW:
        createdViewId = Ids.newId();
        break;
      case ADD_COMMENT:
        createdCommentId = Ids.newId();
        break;
      default:
        break;
    }
  }

  /** Upload accounting when an upload joins its group's totals (at queue time). */
  void onQueued(Session session) {
    if (kind != Kind.UPLOAD || ctx == null || ctx.kind != ActivityCtx.UPLOAD) {
      return;
    }
    Cloud cloud = session.cloud;
    synchronized (cloud) {
      Cloud.UploadGroup g = cloud.uploadGroup(session.userId(), session.instanceId,
          ctx.uploadGroupId, true);
      g.totalDocs++;
      g.totalBytes += length;
      g.completed = false;
      g.importSource = ctx.importSource;
      g.uploadType = ctx.uploadType;
      g.viewId = viewId;
      g.version++;
      cloud.changed();
    }
  }

  /** True while this task may not start (its upload group is paused). */
  boolean heldByGroup(Session session) {
    if (kind != Kind.UPLOAD || ctx == null || ctx.kind != ActivityCtx.UPLOAD) {
      return false;
    }
    synchronized (session.cloud) {
      Cloud.UploadGroup g = session.cloud.uploadGroup(session.userId(), session.instanceId,
          ctx.uploadGroupId, false);
      return g != null && g.paused;
    }
  }

  /** Runs the change as the session's user. Called on the engine worker. */
  void run(Session session) throws Failure {
    Cloud cloud = session.cloud;
    long user = session.userId();
    if (user == 0) {
      throw new Failure(SCHEDULER, OPERATION_FAILED, "session is not signed in");
    }
    switch (kind) {
      case UPLOAD:
        upload(session);
        return;
      default:
        break;
    }
    synchronized (cloud) {
      switch (kind) {
        case UPDATE_METADATA: newRevision(session, false, false); break;
        case CUT_VIDEO: newRevision(session, true, false); break;
        case REVERT: newRevision(session, false, true); break;
        case CREATE_UPLOAD_ACTIVITY: createUploadActivity(session); break;
        case RECORD_READ: recordRead(session); break;
        case ADD_TO_VIEW: addToView(session); break;
        case COPY: copy(session); break;
        case REMOVE_FROM_VIEW: removeFromView(session); break;
        case DELETE_DOCUMENT: deleteDocument(session); break;
        case CREATE_VIEW: createView(session); break;
        case RENAME_VIEW: renameView(session); break;
        case SET_PUBLIC: setPublic(session); break;
        case INVITE_USER: invite(session); break;
        case REMOVE_USER: removeUser(session); break;
        case ADD_COMMENT: addComment(session); break;
        case DELETE_COMMENT: deleteComment(session); break;
        case REGISTER_PUSH: cloud.account(user).pushRegistrations.put(session.instanceId, text); break;
        case SET_INSTANCE_NAME: cloud.account(user).instanceNames.put(session.instanceId, text); break;
        case UPDATE_UPLOAD_GROUP: updateUploadGroup(session); break;
        default: throw new Failure(SCHEDULER, INTERNAL_ERROR, "unknown task " + kind);
      }
      cloud.log(user, kind.name().toLowerCase(Locale.ROOT) + " done");
      cloud.changed();
    }
  }

  // ---- helpers
  private Cloud.View writableView(Session session, byte[] id) throws Failure {
    Cloud.View v = session.cloud.view(id);
    if (v == null || v.deleted) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "no such view " + Ids.key(id));
    }
    if (!v.members.contains(session.userId())) {
      throw new Failure(MUTATIONS, OPERATION_FAILED, "not a member of view " + v.hex());
    }
    return v;
  }

  private Cloud.Document readableDocument(Session session, byte[] id) throws Failure {
    Cloud.Document d = session.cloud.document(id);
    if (d == null || d.deleted) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "no such document " + Ids.key(id));
    }
    for (Cloud.View v : session.cloud.viewsOf(session.userId())) {
      if (v.docs.containsKey(d.hex())) {
        return d;
      }
    }
    throw new Failure(MUTATIONS, OPERATION_FAILED, "document " + d.hex() + " is in none of the user's views");
  }

  private static int fileCategory(ActivityCtx ctx, Cloud.Revision r) {
    String type = r == null ? null : r.string(Keys.TYPE_CATEGORY);
    if (type != null) {
      return Keys.fileCategoryFor(type);
    }
    return ctx == null ? 0 : ctx.fileCategory;
  }

  private Cloud.Activity groupedActivity(Session session, int type, byte[] view, String key) {
    Cloud.Activity a = session.cloud.groupedActivity(type, view, key, session.userId());
    a.instanceId = session.instanceId;
    return a;
  }

  private static String shareKey(Session session, byte[] view, ActivityCtx ctx, String kind) {
    long transaction = ctx == null ? 0 : ctx.transactionId;
    return kind + ":" + session.userId() + ":" + Ids.key(view) + ":" + transaction;
  }

  // ---- upload
  private void upload(Session session) throws Failure {
    Cloud cloud = session.cloud;
    long user = session.userId();
    Cloud.View view;
    synchronized (cloud) {
      view = writableView(session, viewId);
    }
    if (file == null || !file.isFile() || !file.canRead()) {
      throw new Failure(UPLOADER, ERROR_PAYLOAD, "cannot read " + file);
    }
    String hash;
    try {
      hash = Ids.contentHash(file);
    } catch (IOException e) {
      throw new Failure(UPLOADER, ERROR_PAYLOAD, "cannot read " + file + ": " + e.getMessage());
    }
    Cloud.UploadGroup group = null;
    synchronized (cloud) {
      if (ctx != null && ctx.kind == ActivityCtx.UPLOAD) {
        group = cloud.uploadGroup(user, session.instanceId, ctx.uploadGroupId, true);
        if (group.firstUploadAt == 0) {
          group.firstUploadAt = Cloud.now();
        }
      }
      if (flag && docId == null) {
        for (Cloud.Document d : cloud.documentsIn(view)) {
          if (hash.equals(d.head().string(Keys.CONTENT_HASH_V2))) {
            if (group != null) {
              group.uploadedDocs++;
              group.uploadedBytes += length;
              group.version++;
              Cloud.Activity a = groupedActivity(session, Cloud.A_UPLOAD, viewId,
                  Cloud.groupKey(user, session.instanceId, ctx.uploadGroupId));
              a.uploadGroupId = ctx.uploadGroupId;
              a.duplicates++;
              cloud.touch(a);
            }
            cloud.changed();
            throw new Failure(MUTATIONS, DUPLICATE, "content already in the view as document " + d.hex());
          }
        }
      }
    }
    File stored = copyWithProgress(session, group);
    synchronized (cloud) {
      long now = Cloud.now();
      Cloud.Document doc = cloud.document(createdDocId);
      byte[] parent = null;
      if (doc == null) {
        doc = new Cloud.Document(createdDocId, createdBranchId, user);
        cloud.documents.put(doc.hex(), doc);
      } else {
        parent = revId != null ? revId : doc.head().revId;
      }
      Cloud.Revision rev = new Cloud.Revision(createdRevId, createdBranchId, parent, stored, now, user);
      if (parent != null) {
        // A new revision keeps the document's descriptive metadata unless it brings its own.
        Cloud.Revision previous = doc.head();
        for (Map.Entry<Integer, Val> e : previous.metadata.entrySet()) {
          if (!Indexer.isExtracted(e.getKey())) {
            rev.metadata.put(e.getKey(), e.getValue());
          }
        }
      }
      rev.metadata.putAll(metadata);
      Indexer.index(rev, stored, hash, file.getName(), session, now);
      doc.revisions.add(rev);
      doc.deleted = false;
      if (!view.docs.containsKey(doc.hex())) {
        view.docs.put(doc.hex(), now);
      }
      view.modifiedAt = now;
      if (group != null) {
        group.uploadedDocs++;
        group.lastUploadAt = now;
        group.version++;
      }
      if (ctx != null && ctx.kind == ActivityCtx.UPLOAD) {
        Cloud.Activity a = groupedActivity(session, Cloud.A_UPLOAD, viewId,
            Cloud.groupKey(user, session.instanceId, ctx.uploadGroupId));
        a.uploadGroupId = ctx.uploadGroupId;
        a.fileCategory = fileCategory(ctx, rev);
        a.docs.put(doc.hex(), doc.docId);
        cloud.touch(a);
      } else if (parent != null) {
        Cloud.Activity a = cloud.newActivity(Cloud.A_EDIT, viewId, null, now);
        a.initiators.add(user);
        a.fileCategory = fileCategory(ctx, rev);
        a.docs.put(doc.hex(), doc.docId);
        cloud.touch(a);
      }
      cloud.log(user, "uploaded " + file.getName() + " as " + doc.hex());
      cloud.changed();
    }
  }

  private File copyWithProgress(Session session, Cloud.UploadGroup group) throws Failure {
    Cloud cloud = session.cloud;
    try {
      File target = cloud.newPayloadFile();
      long started = System.nanoTime();
      long copied = 0;
      byte[] buffer = new byte[256 * 1024];
      try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
        int n;
        while ((n = in.read(buffer)) > 0) {
          out.write(buffer, 0, n);
          copied += n;
          if (group != null) {
            synchronized (cloud) {
              group.uploadedBytes += n;
              long elapsed = Math.max(1, (System.nanoTime() - started) / 1_000_000L);
              group.bytesPerSecond = Math.max(1, copied * 1000L / elapsed);
              group.version++;
              cloud.changed();
            }
          }
        }
      }
      return target;
    } catch (IOException e) {
      throw new Failure(UPLOADER, NETWORK_ERROR, "upload of " + file + " failed: " + e.getMessage());
    }
  }

  // ---- revisions
  private void newRevision(Session session, boolean cut, boolean revert) throws Failure {
    Cloud cloud = session.cloud;
    long user = session.userId();
    Cloud.View view = viewId == null ? null : writableView(session, viewId);
    Cloud.Document doc = readableDocument(session, docId);
    Cloud.Revision base = revert ? firstOfBranch(doc) : doc.revision(revId);
    if (base == null) {
      base = doc.head();
    }
    long now = Cloud.now();
    Cloud.Revision rev = new Cloud.Revision(createdRevId, doc.masterBranch, doc.head().revId,
        base.payload, now, user);
    rev.metadata.putAll(base.metadata);
    if (!revert) {
      for (int key : keysToRemove) {
        rev.metadata.remove(key);
      }
      rev.metadata.putAll(metadata);
      if (metadata.containsKey(Keys.FILENAME)) {
        // A new file name renames the keys derived from it too.
        Indexer.nameKeys(rev.metadata, metadata.get(Keys.FILENAME).text());
      }
    }
    if (cut) {
      long total = 0;
      for (int i = 1; i < segments.length; i += 2) {
        total += segments[i];
      }
      rev.metadata.put(Keys.DURATION, Val.ofDouble(total / 1000.0));
    }
    Indexer.reindexDates(rev, now);
    createdBranchId = doc.masterBranch;
    doc.revisions.add(rev);
    if (view != null) {
      view.modifiedAt = now;
    }
    Cloud.Activity a = cloud.newActivity(Cloud.A_EDIT, viewId != null ? viewId : cloud.account(user).homeViewId, null, now);
    a.initiators.add(user);
    a.fileCategory = fileCategory(ctx, rev);
    a.docs.put(doc.hex(), doc.docId);
    cloud.touch(a);
  }

  private static Cloud.Revision firstOfBranch(Cloud.Document doc) {
    for (Cloud.Revision r : doc.revisions) {
      if (Arrays.equals(r.branchId, doc.masterBranch)) {
        return r;
      }
    }
    return doc.revisions.get(0);
  }

  private void createUploadActivity(Session session) throws Failure {
    Cloud.Document doc = readableDocument(session, docId);
    long user = session.userId();
    int group = ctx == null ? 0 : ctx.uploadGroupId;
    byte[] view = session.cloud.account(user).homeViewId;
    Cloud.Activity a = groupedActivity(session, Cloud.A_UPLOAD, view,
        Cloud.groupKey(user, session.instanceId, group));
    a.uploadGroupId = group;
    a.fileCategory = fileCategory(ctx, doc.head());
    a.docs.put(doc.hex(), doc.docId);
    session.cloud.touch(a);
  }

  private void recordRead(Session session) throws Failure {
    Cloud.Document doc = readableDocument(session, docId);
    session.cloud.account(session.userId()).readDocuments.add(doc.hex());
  }

  // ---- view membership of documents
  private void addToView(Session session) throws Failure {
    Cloud.View view = writableView(session, viewId);
    Cloud.Document doc = readableDocument(session, docId);
    long now = Cloud.now();
    if (!view.docs.containsKey(doc.hex())) {
      view.docs.put(doc.hex(), now);
      view.modifiedAt = now;
    }
    Cloud.Activity a = groupedActivity(session, Cloud.A_ADD_DOCUMENT, viewId,
        shareKey(session, viewId, ctx, "add"));
    a.fileCategory = fileCategory(ctx, doc.head());
    a.docs.put(doc.hex(), doc.docId);
    session.cloud.touch(a);
  }

  private void copy(Session session) throws Failure {
    Cloud cloud = session.cloud;
    Cloud.View view = writableView(session, viewId);
    Cloud.Document source = readableDocument(session, docId);
    Cloud.Revision head = source.head();
    long now = Cloud.now();
    Cloud.Document target = null;
    if (flag) {
      String hash = head.string(Keys.CONTENT_HASH_V2);
      for (Cloud.Document d : cloud.documentsIn(view)) {
        if (hash != null && hash.equals(d.head().string(Keys.CONTENT_HASH_V2))) {
          target = d;
        }
      }
    }
    if (target == null) {
      target = new Cloud.Document(createdDocId, createdBranchId, session.userId());
      Cloud.Revision rev = new Cloud.Revision(createdRevId, createdBranchId, null, head.payload, now,
          session.userId());
      rev.metadata.putAll(head.metadata);
      Indexer.reindexDates(rev, now);
      target.revisions.add(rev);
      cloud.documents.put(target.hex(), target);
    }
    createdDocId = target.docId;
    createdRevId = target.head().revId;
    createdBranchId = target.masterBranch;
    view.docs.put(target.hex(), now);
    view.modifiedAt = now;
    Cloud.Activity a = groupedActivity(session, Cloud.A_COPY_DOCUMENT, viewId,
        shareKey(session, viewId, ctx, "copy"));
    a.fileCategory = fileCategory(ctx, head);
    a.docs.put(target.hex(), target.docId);
    cloud.touch(a);
  }

  private void removeFromView(Session session) throws Failure {
    Cloud.View view = writableView(session, viewId);
    Cloud.Document doc = session.cloud.document(docId);
    if (doc == null || view.docs.remove(doc.hex()) == null) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "document " + Ids.key(docId) + " is not in view " + view.hex());
    }
    view.modifiedAt = Cloud.now();
  }

  private void deleteDocument(Session session) throws Failure {
    Cloud.Document doc = readableDocument(session, docId);
    long user = session.userId();
    for (Cloud.View v : session.cloud.viewsOf(user)) {
      if (v.docs.remove(doc.hex()) != null) {
        v.modifiedAt = Cloud.now();
      }
    }
    if (doc.ownerId == user) {
      doc.deleted = true;
      for (Cloud.View v : session.cloud.views.values()) {
        v.docs.remove(doc.hex());
      }
    }
  }

  // ---- views
  private void createView(Session session) {
    Cloud cloud = session.cloud;
    Cloud.Account account = cloud.account(session.userId());
    boolean makeHome = flag && cloud.view(account.homeViewId) == null;
    Cloud.View v = new Cloud.View(createdViewId, text == null ? "" : text, makeHome ? 1 : 3,
        session.userId(), Cloud.now());
    cloud.views.put(v.hex(), v);
    if (makeHome) {
      account.homeViewId = v.id;
    } else if (flag) {
      // The default view of a share link: public, so that anyone who has the link can open it.
      v.isLink = true;
      v.isPublic = true;
    }
  }

  private void renameView(Session session) throws Failure {
    Cloud.View v = writableView(session, viewId);
    String previous = v.name;
    v.name = text;
    v.modifiedAt = Cloud.now();
    Cloud.Activity a = groupedActivity(session, Cloud.A_RENAME_VIEW, viewId, null);
    a.previousName = previous;
    a.newName = text;
    session.cloud.touch(a);
  }

  private void setPublic(Session session) throws Failure {
    Cloud.View v = writableView(session, viewId);
    v.isPublic = flag;
    v.modifiedAt = Cloud.now();
    Cloud.Activity a = groupedActivity(session, Cloud.A_PUBLISH_VIEW, viewId, null);
    a.viewPublic = flag;
    session.cloud.touch(a);
  }

  private void invite(Session session) throws Failure {
    Cloud cloud = session.cloud;
    Cloud.View v = writableView(session, viewId);
    if (text == null || !text.contains("@")) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "not an e-mail address: " + text);
    }
    Cloud.Account inviter = cloud.account(session.userId());
    cloud.mail(text, inviter.displayName() + " shared a collection with you",
        "Open " + cloud.endpoint() + "/u/invite?view=" + v.hex() + " to see \"" + v.name + "\".");
    Cloud.Account invited = cloud.byEmail(text);
    if (invited == null) {
      cloud.pendingInvites.computeIfAbsent(text.trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(v.hex());
      return;
    }
    join(session, v, invited.userId);
  }

  private void join(Session session, Cloud.View v, long userId) {
    v.members.add(userId);
    v.modifiedAt = Cloud.now();
    Cloud.Activity a = session.cloud.newActivity(Cloud.A_ADD_USER, v.id, null, Cloud.now());
    a.initiators.add(session.userId());
    a.recipients.add(userId);
    a.instanceId = session.instanceId;
    session.cloud.touch(a);
  }

  private void removeUser(Session session) throws Failure {
    Cloud.View v = writableView(session, viewId);
    if (number != session.userId() && v.ownerId != session.userId()) {
      throw new Failure(MUTATIONS, OPERATION_FAILED, "only the owner removes other users");
    }
    if (!v.members.remove(number)) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "user " + number + " is not in view " + v.hex());
    }
    v.deleted = v.members.isEmpty();
    v.modifiedAt = Cloud.now();
    Cloud.Activity a = session.cloud.newActivity(Cloud.A_REMOVE_USER_FROM_VIEW, v.id, null, Cloud.now());
    a.initiators.add(session.userId());
    a.recipients.add(number);
    a.recipients.addAll(v.members);
    a.recipients.remove(session.userId());
    a.newName = v.name;
    a.viewDeleted = v.deleted;
    session.cloud.touch(a);
  }

  // ---- comments
  private void addComment(Session session) throws Failure {
    Cloud cloud = session.cloud;
    Cloud.View v = writableView(session, viewId);
    Cloud.Document doc = readableDocument(session, docId);
    if (text == null || text.trim().isEmpty()) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "empty comment");
    }
    long now = Cloud.now();
    Cloud.Comment c = new Cloud.Comment(createdCommentId, v.id, doc.docId,
        revId != null ? revId : doc.head().revId, branchId != null ? branchId : doc.masterBranch,
        session.userId(), now, text);
    cloud.comments.put(Ids.hex(c.id), c);
    Cloud.Activity a = cloud.newActivity(Cloud.A_ADD_COMMENT, v.id, null, now);
    a.initiators.add(session.userId());
    for (long member : v.members) {
      if (member != session.userId()) {
        a.recipients.add(member);
      }
    }
    a.instanceId = session.instanceId;
    a.fileCategory = fileCategory(ctx, doc.head());
    a.docs.put(doc.hex(), doc.docId);
    a.commentDoc = c.docId;
    a.commentRev = c.revId;
    a.commentBranch = c.branchId;
    cloud.touch(a);
  }

  private void deleteComment(Session session) throws Failure {
    Cloud.View v = writableView(session, viewId);
    Cloud.Comment c = session.cloud.comment(commentId);
    if (c == null || c.deleted) {
      throw new Failure(MUTATIONS, INVALID_ARGUMENT, "no such comment " + Ids.key(commentId));
    }
    if (c.userId != session.userId() && v.ownerId != session.userId()) {
      throw new Failure(MUTATIONS, OPERATION_FAILED, "only the author or the view owner deletes a comment");
    }
    c.deleted = true;
  }


  // ---- upload groups: valvavan.upload.UploadGroupAction values
  private void updateUploadGroup(Session session) {
    Cloud cloud = session.cloud;
    int group = ctx == null ? 0 : ctx.uploadGroupId;
    Cloud.UploadGroup g = cloud.uploadGroup(session.userId(), session.instanceId, group, true);
    switch (action) {
      case 1: g.paused = true; break;
      case 2: g.paused = false; break;
      case 3:
        cloud.uploadGroups.remove(Cloud.groupKey(session.userId(), session.instanceId, group));
        session.scheduler().cancelGroup(group);
        break;
      case 4: g.completed = true; break;
      case 5:
        g.importSource = ctx == null ? 0 : ctx.importSource;
        g.uploadType = ctx == null ? 0 : ctx.uploadType;
        break;
      default: break;
    }
    g.version++;
    session.scheduler().kick();
  }

  @Override
  public String toString() {
    return "Task#" + id + "{" + kind + ", state " + state + (error != null ? ", " + error : "") + "}";
  }

  static String guessMime(String name) {
    String mime = URLConnection.guessContentTypeFromName(name);
    if (mime == null) {
      String lower = name.toLowerCase(Locale.ROOT);
      if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) mime = "video/mp4";
      else if (lower.endsWith(".mov")) mime = "video/quicktime";
      else if (lower.endsWith(".mp3")) mime = "audio/mpeg";
      else if (lower.endsWith(".m4a")) mime = "audio/mp4";
      else if (lower.endsWith(".pdf")) mime = "application/pdf";
      else if (lower.endsWith(".heic")) mime = "image/heic";
      else if (lower.endsWith(".webp")) mime = "image/webp";
      else if (lower.endsWith(".docx")) mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    }
    return mime;
  }

}
