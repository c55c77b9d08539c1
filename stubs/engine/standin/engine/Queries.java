/*
 * Stands in for the native engine's query objects behind valvavan.query.*, valvavan.views,
 * valvavan.activityfeed, valvavan.comment and valvavan.upload: document queries (view, predicates,
 * set membership, ordering, revision history), photo/document month clusters, artist and album
 * clusters, the user's views, the activity feed, comments and upload progress. Each query computes
 * its sorted rows from the Cloud model for the session's user; rows are immutable snapshots that
 * the result natives read.
 */
package standin.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class Queries {
  private Queries() {}

  /** One result: an identity key, a version (changes when the result changes) and its data. */
  public static final class Row {
    public static final Row FLOOR = new Row("<floor>", "", null);
    public static final Row CEILING = new Row("<ceiling>", "", null);

    public final String key;
    public final String version;
    public final Object data;

    Row(String key, String version, Object data) {
      this.key = key;
      this.version = version;
      this.data = data;
    }

    @Override
    public String toString() {
      return this == FLOOR ? "floor" : this == CEILING ? "ceiling" : key;
    }
  }

  /** A result handle: the row and the query that produced it (for comparisons). */
  public static final class Res {
    public final Spec spec;
    public final Row row;

    public Res(Spec spec, Row row) {
      this.spec = spec;
      this.row = row;
    }

    @Override
    public String toString() {
      return row.toString();
    }
  }

  /** A vector of results handed to a subscription handler. */
  public static final class ResVector {
    public final Spec spec;
    public final List<Row> rows;

    ResVector(Spec spec, List<Row> rows) {
      this.spec = spec;
      this.rows = rows;
    }

    @Override
    public String toString() {
      return "results" + rows;
    }
  }

  /** Raised when the user may not run the query (becomes the handler's onError). */
  public static final class QueryError extends Exception {
    QueryError(String message) {
      super(message);
    }
  }

  public abstract static class Spec {
    abstract List<Row> rows(Cloud cloud, long user) throws QueryError;

    abstract int compareData(Row a, Row b);

    public final int compare(Row a, Row b) {
      if (a == b) return 0;
      if (a == Row.FLOOR || b == Row.CEILING) return -1;
      if (a == Row.CEILING || b == Row.FLOOR) return 1;
      int c = compareData(a, b);
      return c != 0 ? c : a.key.compareTo(b.key);
    }

    final List<Row> sorted(List<Row> rows) {
      rows.sort(this::compare);
      return rows;
    }
  }

  // ------------------------------------------------------------------ documents
  public static final int EQUAL = 1, NOT_EQUAL = 2, LESS_THAN = 4, GREATER_THAN = 8,
      LESS_OR_EQUAL = 16, GREATER_OR_EQUAL = 32, FUZZY_EQUAL = 64, MEMBER_OF_SET = 128,
      IS_PRESENT = 256, IS_ABSENT = 512;

  interface Pred {
    boolean test(Map<Integer, Val> values);
  }

  static final class Simple implements Pred {
    final int key, comparator;
    final Val value;

    Simple(int key, int comparator, Val value) {
      this.key = key;
      this.comparator = comparator;
      this.value = Keys.isDate(key) && value != null && value.isNumber()
          ? Val.ofLong(Keys.toNanos(value.asLong())) : value;
    }

    @Override
    public boolean test(Map<Integer, Val> values) {
      Val v = values.get(key);
      if ((comparator & IS_PRESENT) != 0 && v != null) return true;
      if ((comparator & IS_ABSENT) != 0 && v == null) return true;
      if (v == null) return (comparator & NOT_EQUAL) != 0;
      if ((comparator & EQUAL) != 0 && v.sameAs(value)) return true;
      if ((comparator & NOT_EQUAL) != 0 && !v.sameAs(value)) return true;
      int c = v.compareTo(value);
      if ((comparator & LESS_THAN) != 0 && c < 0) return true;
      if ((comparator & GREATER_THAN) != 0 && c > 0) return true;
      if ((comparator & LESS_OR_EQUAL) != 0 && c <= 0) return true;
      if ((comparator & GREATER_OR_EQUAL) != 0 && c >= 0) return true;
      if ((comparator & FUZZY_EQUAL) != 0 && v.fuzzyMatches(value)) return true;
      return false;
    }
  }

  static final class Exists implements Pred {
    final int key;
    final boolean exists;

    Exists(int key, boolean exists) {
      this.key = key;
      this.exists = exists;
    }

    @Override
    public boolean test(Map<Integer, Val> values) {
      return values.containsKey(key) == exists;
    }
  }

  static final class Member implements Pred {
    final int key;
    final List<Val> set;

    Member(int key, List<Val> set) {
      this.key = key;
      this.set = new ArrayList<>(set);
    }

    @Override
    public boolean test(Map<Integer, Val> values) {
      Val v = values.get(key);
      if (v == null) return false;
      for (Val each : set) {
        if (v.sameAs(each)) return true;
      }
      return false;
    }
  }

  /** Music documents of one artist (canonical name; null for the unknown artist). */
  static final class ArtistIs implements Pred {
    final String canonical;

    ArtistIs(String canonical) {
      this.canonical = canonical;
    }

    @Override
    public boolean test(Map<Integer, Val> values) {
      return eq(canonical, canonicalArtist(values));
    }
  }

  static final class AlbumIs implements Pred {
    final String canonical;

    AlbumIs(String canonical) {
      this.canonical = canonical;
    }

    @Override
    public boolean test(Map<Integer, Val> values) {
      return eq(canonical, canonicalAlbum(values));
    }
  }

  static boolean eq(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  static String text(Map<Integer, Val> values, int key) {
    Val v = values.get(key);
    String s = v == null ? null : v.text().trim();
    return s == null || s.isEmpty() ? null : s;
  }

  static String artistName(Map<Integer, Val> values) {
    String s = text(values, Keys.ALBUM_ARTIST);
    return s != null ? s : text(values, Keys.AUDIO_ARTIST);
  }

  static String canonicalArtist(Map<Integer, Val> values) {
    String s = artistName(values);
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  static String canonicalAlbum(Map<Integer, Val> values) {
    String s = text(values, Keys.ALBUM);
    return s == null ? null : s.toLowerCase(Locale.ROOT);
  }

  /** A document query or its builder (the builder natives change a copy). */
  public static final class DocSpec extends Spec {
    byte[] viewId;
    final List<Pred> preds = new ArrayList<>();
    final List<int[]> orders = new ArrayList<>();
    int[] required = new int[0];
    byte[] historyDoc, historyBranch;

    public DocSpec(byte[] viewId) {
      this.viewId = viewId == null ? null : viewId.clone();
    }

    public DocSpec copy() {
      DocSpec c = new DocSpec(viewId);
      c.preds.addAll(preds);
      c.orders.addAll(orders);
      c.required = required.clone();
      c.historyDoc = historyDoc;
      c.historyBranch = historyBranch;
      return c;
    }

    public void addSimple(int key, int comparator, Val value) { preds.add(new Simple(key, comparator, value)); }
    public void addExists(int key, boolean exists) { preds.add(new Exists(key, exists)); }
    public void addMember(int key, List<Val> values) { preds.add(new Member(key, values)); }
    public void addOrdering(int key, int direction) { orders.add(new int[] {key, direction}); }

    public void require(int[] keys) {
      int[] all = Arrays.copyOf(required, required.length + keys.length);
      System.arraycopy(keys, 0, all, required.length, keys.length);
      required = all;
    }

    @Override
    List<Row> rows(Cloud cloud, long user) throws QueryError {
      Cloud.View view = cloud.view(viewId);
      if (!cloud.canRead(user, view)) {
        throw new QueryError("view " + Ids.key(viewId) + " is not readable by user " + user);
      }
      Map<String, Integer> commentCounts = new HashMap<>();
      for (Cloud.Comment c : cloud.comments.values()) {
        if (!c.deleted) {
          commentCounts.merge(Ids.hex(c.docId), 1, Integer::sum);
        }
      }
      List<Row> out = new ArrayList<>();
      for (Cloud.Document doc : cloud.documentsIn(view)) {
        List<Cloud.Revision> revisions;
        if (historyDoc != null) {
          if (!Arrays.equals(historyDoc, doc.docId)) continue;
          revisions = new ArrayList<>();
          for (Cloud.Revision r : doc.revisions) {
            if (historyBranch == null || Arrays.equals(historyBranch, r.branchId)) revisions.add(r);
          }
        } else {
          revisions = Collections.singletonList(doc.head());
        }
        for (Cloud.Revision rev : revisions) {
          Map<Integer, Val> values = documentValues(view, doc, rev, commentCounts.getOrDefault(doc.hex(), 0));
          boolean pass = true;
          for (Pred p : preds) {
            if (!p.test(values)) {
              pass = false;
              break;
            }
          }
          if (pass) {
            // A document's result is its branch's head: a new revision updates that result; only
            // a history lists each revision as a result of its own.
            out.add(new Row(view.hex() + "/" + doc.hex() + "/" + Ids.hex(rev.branchId)
                + (historyDoc != null ? "/" + Ids.hex(rev.revId) : ""),
                versionOf(values), Collections.unmodifiableMap(values)));
          }
        }
      }
      return sorted(out);
    }

    @Override
    @SuppressWarnings("unchecked")
    int compareData(Row a, Row b) {
      Map<Integer, Val> x = (Map<Integer, Val>) a.data;
      Map<Integer, Val> y = (Map<Integer, Val>) b.data;
      List<int[]> order = orders.isEmpty()
          ? Collections.singletonList(new int[] {Keys.SORT_DATE, 1}) : orders;
      for (int[] o : order) {
        Val p = x.get(o[0]);
        Val q = y.get(o[0]);
        int c;
        if (p == null || q == null) {
          c = p == q ? 0 : p == null ? 1 : -1;
        } else {
          c = p.compareTo(q);
          if (o[1] == 1) c = -c;
        }
        if (c != 0) return c;
      }
      return 0;
    }

    @Override
    public String toString() {
      return "DocumentQuery{view " + Ids.key(viewId) + ", " + preds.size() + " predicates, "
          + orders.size() + " orderings" + (historyDoc != null ? ", history" : "") + "}";
    }
  }

  static Map<Integer, Val> documentValues(Cloud.View view, Cloud.Document doc, Cloud.Revision rev,
      int comments) {
    Map<Integer, Val> values = new TreeMap<>(rev.metadata);
    values.put(Keys.VIEW_ID, Val.ofId(Val.VIEW_ID, view.id));
    values.put(Keys.DOC_ID, Val.ofId(Val.DOCUMENT_ID, doc.docId));
    values.put(Keys.REV_ID, Val.ofId(Val.REVISION_ID, rev.revId));
    values.put(Keys.BRANCH_ID, Val.ofId(Val.BRANCH_ID, rev.branchId));
    values.put(Keys.MASTER_BRANCH_ID, Val.ofId(Val.BRANCH_ID, doc.masterBranch));
    if (rev.parentRevId != null) {
      values.put(Keys.PARENT_REVISION_ID, Val.ofId(Val.REVISION_ID, rev.parentRevId));
    }
    // This cloud keeps a document's revisions in one line and makes no side branches, so no
    // revision is a "branch head" in the service's sense; the app's duplicate search (UpFsDedup)
    // looks for exactly such revisions (IS_BRANCH_HEAD_V1 = false).
    values.put(Keys.IS_BRANCH_HEAD_V1, Val.ofBool(false));
    values.put(Keys.DOCUMENT_OWNER_ID, Val.ofLong(doc.ownerId));
    values.put(Keys.CREATOR_ID, Val.ofLong(doc.revisions.get(0).uploaderId));
    Long added = view.docs.get(doc.hex());
    if (added != null) {
      values.put(Keys.DATE_ADDED, Val.ofLong(added * 1_000_000L));
    }
    values.put(Keys.COMMENTS, Val.ofLong(comments));
    return values;
  }

  static String versionOf(Map<Integer, Val> values) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Integer, Val> e : values.entrySet()) {
      sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
    }
    return Ids.sha256(sb.toString());
  }

  // ------------------------------------------------------------------ month clusters
  public static final class ClusterRow {
    public final byte[] viewId;
    public final String uiCategory;
    public final int year, month;
    public final boolean unknown;
    final long startNanos, endNanos;

    ClusterRow(byte[] viewId, String uiCategory, int year, int month, boolean unknown, long start, long end) {
      this.viewId = viewId;
      this.uiCategory = uiCategory;
      this.year = year;
      this.month = month;
      this.unknown = unknown;
      this.startNanos = start;
      this.endNanos = end;
    }

    /** The documents of this cluster: the view's documents of the category in this month. */
    public DocSpec contentQuery() {
      DocSpec q = new DocSpec(viewId);
      q.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(uiCategory));
      if (unknown) {
        q.addExists(Keys.SORT_DATE, false);
      } else {
        q.addSimple(Keys.SORT_DATE, GREATER_OR_EQUAL, Val.ofLong(startNanos));
        q.addSimple(Keys.SORT_DATE, LESS_THAN, Val.ofLong(endNanos));
      }
      q.addOrdering(Keys.SORT_DATE, 1);
      return q;
    }
  }

  /** PhotoClusterQuery (photos and videos) and DocumentClusterQuery (documents) by month. */
  public static final class DateClusterSpec extends Spec {
    final byte[] viewId;
    final String uiCategory;

    public DateClusterSpec(byte[] viewId, String uiCategory) {
      this.viewId = viewId.clone();
      this.uiCategory = uiCategory;
    }

    @Override
    List<Row> rows(Cloud cloud, long user) throws QueryError {
      DocSpec all = new DocSpec(viewId);
      all.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(uiCategory));
      Map<String, StringBuilder> versions = new LinkedHashMap<>();
      Map<String, ClusterRow> clusters = new LinkedHashMap<>();
      Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
      for (Row doc : all.rows(cloud, user)) {
        @SuppressWarnings("unchecked")
        Map<Integer, Val> values = (Map<Integer, Val>) doc.data;
        Val date = values.get(Keys.SORT_DATE);
        String key;
        if (date == null) {
          key = "unknown";
          clusters.computeIfAbsent(key, k -> new ClusterRow(viewId, uiCategory, 0, 0, true, 0, 0));
        } else {
          cal.setTimeInMillis(date.asLong() / 1_000_000L);
          int year = cal.get(Calendar.YEAR);
          int month = cal.get(Calendar.MONTH) + 1;
          key = String.format(Locale.ROOT, "%04d-%02d", year, month);
          clusters.computeIfAbsent(key, k -> {
            Calendar start = Calendar.getInstance(TimeZone.getDefault(), Locale.ROOT);
            start.clear();
            start.set(year, month - 1, 1);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, 1);
            return new ClusterRow(viewId, uiCategory, year, month, false,
                start.getTimeInMillis() * 1_000_000L, end.getTimeInMillis() * 1_000_000L);
          });
        }
        versions.computeIfAbsent(key, k -> new StringBuilder()).append(doc.key).append(doc.version);
      }
      List<Row> out = new ArrayList<>();
      for (Map.Entry<String, ClusterRow> e : clusters.entrySet()) {
        out.add(new Row(Ids.hex(viewId) + "/" + uiCategory + "/" + e.getKey(),
            Ids.sha256(versions.get(e.getKey()).toString()), e.getValue()));
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      ClusterRow x = (ClusterRow) a.data;
      ClusterRow y = (ClusterRow) b.data;
      if (x.unknown != y.unknown) return x.unknown ? 1 : -1;
      return Long.compare(y.startNanos, x.startNanos);
    }

    @Override
    public String toString() {
      return "DateClusterQuery{" + uiCategory + "}";
    }
  }

  // ------------------------------------------------------------------ music
  public static final class ArtistRow {
    public final byte[] viewId;
    public final String canonical, display;

    ArtistRow(byte[] viewId, String canonical, String display) {
      this.viewId = viewId;
      this.canonical = canonical;
      this.display = display;
    }

    public AlbumSpec albumQuery() {
      return new AlbumSpec(viewId, canonical);
    }

    public DocSpec trackQuery() {
      DocSpec q = new DocSpec(viewId);
      q.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(Keys.UI_MUSIC));
      q.preds.add(new ArtistIs(canonical));
      q.addOrdering(Keys.ALBUM, 0);
      q.addOrdering(Keys.AUDIO_TRACK_NUMBER, 0);
      q.addOrdering(Keys.FILENAME, 0);
      return q;
    }
  }

  public static final class ArtistSpec extends Spec {
    final byte[] viewId;

    public ArtistSpec(byte[] viewId) {
      this.viewId = viewId.clone();
    }

    @Override
    List<Row> rows(Cloud cloud, long user) throws QueryError {
      DocSpec music = new DocSpec(viewId);
      music.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(Keys.UI_MUSIC));
      Map<String, String> display = new LinkedHashMap<>();
      Map<String, StringBuilder> versions = new HashMap<>();
      for (Row doc : music.rows(cloud, user)) {
        @SuppressWarnings("unchecked")
        Map<Integer, Val> values = (Map<Integer, Val>) doc.data;
        String canonical = canonicalArtist(values);
        String k = canonical == null ? "" : canonical;
        display.putIfAbsent(k, artistName(values));
        versions.computeIfAbsent(k, x -> new StringBuilder()).append(doc.key).append(doc.version);
      }
      List<Row> out = new ArrayList<>();
      for (Map.Entry<String, String> e : display.entrySet()) {
        String canonical = e.getKey().isEmpty() ? null : e.getKey();
        out.add(new Row(Ids.hex(viewId) + "/artist/" + e.getKey(),
            Ids.sha256(versions.get(e.getKey()).toString()), new ArtistRow(viewId, canonical, e.getValue())));
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      ArtistRow x = (ArtistRow) a.data;
      ArtistRow y = (ArtistRow) b.data;
      if ((x.canonical == null) != (y.canonical == null)) return x.canonical == null ? 1 : -1;
      return x.canonical == null ? 0 : x.canonical.compareTo(y.canonical);
    }
  }

  public static final class AlbumRow {
    public final byte[] viewId;
    public final String artistCanonical, artistDisplay, albumCanonical, albumDisplay;

    AlbumRow(byte[] viewId, String artistCanonical, String artistDisplay, String albumCanonical,
        String albumDisplay) {
      this.viewId = viewId;
      this.artistCanonical = artistCanonical;
      this.artistDisplay = artistDisplay;
      this.albumCanonical = albumCanonical;
      this.albumDisplay = albumDisplay;
    }

    public DocSpec trackQuery() {
      DocSpec q = new DocSpec(viewId);
      q.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(Keys.UI_MUSIC));
      q.preds.add(new ArtistIs(artistCanonical));
      q.preds.add(new AlbumIs(albumCanonical));
      q.addOrdering(Keys.AUDIO_TRACK_NUMBER, 0);
      q.addOrdering(Keys.FILENAME, 0);
      return q;
    }
  }

  public static final class AlbumSpec extends Spec {
    final byte[] viewId;
    final String artistCanonical;

    AlbumSpec(byte[] viewId, String artistCanonical) {
      this.viewId = viewId;
      this.artistCanonical = artistCanonical;
    }

    @Override
    List<Row> rows(Cloud cloud, long user) throws QueryError {
      DocSpec tracks = new ArtistRow(viewId, artistCanonical, null).trackQuery();
      Map<String, String[]> albums = new LinkedHashMap<>();
      Map<String, StringBuilder> versions = new HashMap<>();
      for (Row doc : tracks.rows(cloud, user)) {
        @SuppressWarnings("unchecked")
        Map<Integer, Val> values = (Map<Integer, Val>) doc.data;
        String canonical = canonicalAlbum(values);
        String k = canonical == null ? "" : canonical;
        albums.putIfAbsent(k, new String[] {text(values, Keys.ALBUM), artistName(values)});
        versions.computeIfAbsent(k, x -> new StringBuilder()).append(doc.key).append(doc.version);
      }
      List<Row> out = new ArrayList<>();
      for (Map.Entry<String, String[]> e : albums.entrySet()) {
        String canonical = e.getKey().isEmpty() ? null : e.getKey();
        out.add(new Row(Ids.hex(viewId) + "/album/" + artistCanonical + "/" + e.getKey(),
            Ids.sha256(versions.get(e.getKey()).toString()),
            new AlbumRow(viewId, artistCanonical, e.getValue()[1], canonical, e.getValue()[0])));
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      AlbumRow x = (AlbumRow) a.data;
      AlbumRow y = (AlbumRow) b.data;
      if ((x.albumCanonical == null) != (y.albumCanonical == null)) return x.albumCanonical == null ? 1 : -1;
      return x.albumCanonical == null ? 0 : x.albumCanonical.compareTo(y.albumCanonical);
    }
  }

  // ------------------------------------------------------------------ views
  public static final class ViewRow {
    public final byte[] id;
    public final int type;
    public final String name;
    public final boolean isPublic;
    public final boolean isLink;
    public final long[] userIds;
    public final long timestamp;

    /** The view as the user sees it: its user ids are the other members (the app counts itself in with + 1). */
    ViewRow(Cloud.View v, long user) {
      id = v.id;
      type = v.type;
      name = v.name;
      isPublic = v.isPublic;
      isLink = v.isLink;
      userIds = v.members.stream().filter(member -> member != user).mapToLong(Long::longValue).toArray();
      timestamp = v.modifiedAt;
    }
  }

  public static final class ViewSpec extends Spec {
    @Override
    List<Row> rows(Cloud cloud, long user) {
      List<Row> out = new ArrayList<>();
      for (Cloud.View v : cloud.viewsOf(user)) {
        ViewRow r = new ViewRow(v, user);
        out.add(new Row(v.hex(), Ids.sha256(r.name + r.type + r.isPublic + r.isLink + Arrays.toString(r.userIds)
            + r.timestamp + v.docs.keySet()), r));
      }
      return sorted(out);
    }

    private static int rank(int type) {
      return type == 1 ? 0 : type == 3 ? 1 : 2;
    }

    @Override
    int compareData(Row a, Row b) {
      ViewRow x = (ViewRow) a.data;
      ViewRow y = (ViewRow) b.data;
      int c = Integer.compare(rank(x.type), rank(y.type));
      return c != 0 ? c : Long.compare(y.timestamp, x.timestamp);
    }
  }

  // ------------------------------------------------------------------ activity feed
  public static final class ActivityRow {
    public final long id;
    public final int type, fileCategory;
    public final long timestamp;
    public final long[] initiators, recipients;
    public final byte[] viewId;
    public final List<byte[]> docs;
    /** Documents of the activity still in its view, per UI category value. */
    public final Map<String, Integer> countsByCategory;
    public final int uploadGroupId, instanceId, duplicates;
    public final String previousName, newName;
    public final boolean viewPublic, viewDeleted;
    public final byte[] commentDoc, commentRev, commentBranch;

    ActivityRow(Cloud cloud, Cloud.Activity a) {
      id = a.id;
      type = a.type;
      fileCategory = a.fileCategory;
      timestamp = a.timestamp;
      initiators = toArray(a.initiators);
      recipients = toArray(a.recipients);
      viewId = a.viewId;
      uploadGroupId = a.uploadGroupId;
      instanceId = a.instanceId;
      duplicates = a.duplicates;
      previousName = a.previousName;
      newName = a.newName;
      viewPublic = a.viewPublic;
      viewDeleted = a.viewDeleted;
      commentDoc = a.commentDoc;
      commentRev = a.commentRev;
      commentBranch = a.commentBranch;
      Cloud.View view = cloud.view(a.viewId);
      docs = new ArrayList<>();
      countsByCategory = new HashMap<>();
      for (Map.Entry<String, byte[]> e : a.docs.entrySet()) {
        Cloud.Document d = cloud.documents.get(e.getKey());
        if (d != null && !d.deleted && view != null && view.docs.containsKey(e.getKey())) {
          docs.add(e.getValue());
          String category = d.head().string(Keys.UI_CATEGORY);
          countsByCategory.merge(category == null ? Keys.UI_DOCUMENT : category, 1, Integer::sum);
        }
      }
    }

    public int count(String uiCategory) {
      return uiCategory == null ? docs.size() : countsByCategory.getOrDefault(uiCategory, 0);
    }

    public DocSpec contentQuery(String uiCategory) {
      DocSpec q = new DocSpec(viewId);
      List<Val> ids = new ArrayList<>();
      for (byte[] d : docs) {
        ids.add(Val.ofId(Val.DOCUMENT_ID, d));
      }
      q.addMember(Keys.DOC_ID, ids);
      if (uiCategory != null) {
        q.addSimple(Keys.UI_CATEGORY, EQUAL, Val.ofString(uiCategory));
      }
      q.addOrdering(Keys.SORT_DATE, 1);
      return q;
    }

    private static long[] toArray(List<Long> values) {
      long[] out = new long[values.size()];
      for (int i = 0; i < out.length; i++) {
        out[i] = values.get(i);
      }
      return out;
    }
  }

  public static final class ActivitySpec extends Spec {
    final long gmtOffsetSeconds;

    public ActivitySpec(long gmtOffsetSeconds) {
      this.gmtOffsetSeconds = gmtOffsetSeconds;
    }

    @Override
    List<Row> rows(Cloud cloud, long user) {
      List<Row> out = new ArrayList<>();
      for (Cloud.Activity a : cloud.activities) {
        if (cloud.canSee(user, a)) {
          ActivityRow r = new ActivityRow(cloud, a);
          if (r.docs.isEmpty() && !a.docs.isEmpty()) {
            continue;
          }
          out.add(new Row("activity/" + a.id, a.version + "/" + r.docs.size() + "/" + r.timestamp
              + "/" + r.duplicates, r));
        }
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      ActivityRow x = (ActivityRow) a.data;
      ActivityRow y = (ActivityRow) b.data;
      int c = Long.compare(y.timestamp, x.timestamp);
      return c != 0 ? c : Long.compare(y.id, x.id);
    }
  }

  // ------------------------------------------------------------------ comments
  public static final class CommentRow {
    public final byte[] id, viewId, docId, branchId;
    public final long userId, createdAt;
    public final String body;

    CommentRow(Cloud.Comment c) {
      id = c.id;
      viewId = c.viewId;
      docId = c.docId;
      branchId = c.branchId;
      userId = c.userId;
      createdAt = c.createdAt;
      body = c.body;
    }
  }

  public static final class CommentSpec extends Spec {
    final byte[] viewId, docId, revId, branchId;

    public CommentSpec(byte[] viewId, byte[] docId, byte[] revId, byte[] branchId) {
      this.viewId = Ids.copy(viewId);
      this.docId = Ids.copy(docId);
      this.revId = Ids.copy(revId);
      this.branchId = Ids.copy(branchId);
    }

    @Override
    List<Row> rows(Cloud cloud, long user) throws QueryError {
      Cloud.View view = cloud.view(viewId);
      if (!cloud.canRead(user, view)) {
        throw new QueryError("view " + Ids.key(viewId) + " is not readable by user " + user);
      }
      List<Row> out = new ArrayList<>();
      for (Cloud.Comment c : cloud.commentsOn(docId, branchId)) {
        out.add(new Row("comment/" + Ids.hex(c.id), "1", new CommentRow(c)));
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      return Long.compare(((CommentRow) a.data).createdAt, ((CommentRow) b.data).createdAt);
    }
  }

  // ------------------------------------------------------------------ upload progress
  public static final class UploadRow {
    public final int instanceId, groupId, importSource, uploadType;
    public final long uploadedDocs, uploadedBytes, totalDocs, totalBytes, remainingSeconds,
        firstUploadAt, lastUploadAt;
    public final double speed;
    public final boolean completed, paused;
    public final String instanceName;
    public final byte[] viewId;

    UploadRow(Cloud cloud, Cloud.UploadGroup g) {
      instanceId = g.instanceId;
      groupId = g.groupId;
      importSource = g.importSource;
      uploadType = g.uploadType;
      uploadedDocs = g.uploadedDocs;
      uploadedBytes = g.uploadedBytes;
      totalDocs = g.totalDocs;
      totalBytes = g.totalBytes;
      remainingSeconds = g.remainingSeconds();
      firstUploadAt = g.firstUploadAt;
      lastUploadAt = g.lastUploadAt;
      speed = g.bytesPerSecond;
      completed = g.completed || (g.totalDocs > 0 && g.uploadedDocs >= g.totalDocs);
      paused = g.paused;
      instanceName = cloud.instanceName(g.userId, g.instanceId);
      viewId = g.viewId;
    }
  }

  public static final class UploadSpec extends Spec {
    final long userId;
    final int instanceId, groupId;
    final boolean all;

    public UploadSpec(long userId, int instanceId, int groupId, boolean all) {
      this.userId = userId;
      this.instanceId = instanceId;
      this.groupId = groupId;
      this.all = all;
    }

    @Override
    List<Row> rows(Cloud cloud, long user) {
      List<Row> out = new ArrayList<>();
      for (Cloud.UploadGroup g : cloud.uploadGroupsOf(all ? user : userId)) {
        if (all || g.instanceId == instanceId && g.groupId == groupId) {
          out.add(new Row("upload/" + Cloud.groupKey(g.userId, g.instanceId, g.groupId),
              Long.toString(g.version), new UploadRow(cloud, g)));
        }
      }
      return sorted(out);
    }

    @Override
    int compareData(Row a, Row b) {
      return Long.compare(((UploadRow) b.data).lastUploadAt, ((UploadRow) a.data).lastUploadAt);
    }
  }
}
