/*
 * Stands in for the maker's cloud HTTP API and web pages, served on 127.0.0.1 from the same Cloud
 * model the engine stand-in uses: account tokens, users and their views, payloads (with ranges),
 * previews (thumbnail, pages, HTML, video payload), logs, the JSON-lines search used for drill-down
 * and duplicate detection, the promotion code check, the e-mail confirmation link and the pages
 * ServerConfig derives from the gateway (public collections, account, invitations...). The app
 * reaches it through its own gateway setting: endpoint "http://127.0.0.1:<port>", version "v8".
 */
package standin.engine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer {
  private final Cloud cloud;
  private final HttpServer server;
  private final String endpoint;

  private CloudServer(Cloud cloud, HttpServer server) {
    this.cloud = cloud;
    this.server = server;
    this.endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Serves the cloud on a free port of 127.0.0.1 and makes it reachable at that endpoint. */
  public static CloudServer start(Cloud cloud) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    CloudServer s = new CloudServer(cloud, http);
    http.createContext("/", s::handle);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "cloud-http");
      t.setDaemon(true);
      return t;
    }));
    http.start();
    cloud.setEndpoint(s.endpoint);
    Cloud.register(s.endpoint, cloud);
    return s;
  }

  public String endpoint() {
    return endpoint;
  }

  public void stop() {
    Cloud.unregister(endpoint);
    server.stop(0);
  }

  // ------------------------------------------------------------------ plumbing
  private static final class Reply extends Exception {
    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
      super(null, null, false, false);
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    static Reply json(int status, JSONObject json) {
      return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
      JSONObject json = new JSONObject();
      try {
        json.put("error", status);
        json.put("error_msg", message);
      } catch (JSONException ignored) {
        // cannot happen for plain values
      }
      return json(status, json);
    }

    static Reply text(int status, String type, String text) {
      return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      reply = route(exchange);
    } catch (Reply r) {
      reply = r;
    } catch (RuntimeException | JSONException e) {
      e.printStackTrace();
      reply = Reply.error(500, String.valueOf(e));
    }
    if (reply.status == 206 || reply.status == 200 && reply.contentType == null) {
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", reply.contentType);
    exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    if (reply.body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(reply.body);
      }
    }
    exchange.close();
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> params = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw == null) {
      return params;
    }
    for (String part : raw.split("&")) {
      int eq = part.indexOf('=');
      try {
        if (eq > 0) {
          params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        } else if (!part.isEmpty()) {
          params.put(URLDecoder.decode(part, "UTF-8"), "");
        }
      } catch (java.io.UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
    }
    return params;
  }

  private static String body(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private Reply route(HttpExchange exchange) throws Reply, IOException, JSONException {
    String path = exchange.getRequestURI().getPath();
    List<String> parts = new ArrayList<>();
    for (String p : path.split("/")) {
      if (!p.isEmpty()) {
        parts.add(p);
      }
    }
    Map<String, String> q = query(exchange);
    String method = exchange.getRequestMethod();
    if (parts.isEmpty()) {
      return page("Cloud", "<p>" + cloud.allAccounts().size() + " accounts.</p>");
    }
    String first = parts.get(0);
    if (first.equals("v8") || first.equals("v7")) {
      List<String> rest = parts.subList(1, parts.size());
      String api = String.join("/", rest);
      if (api.equals("accounts/tokens") && method.equals("POST")) {
        return tokens(new JSONObject(body(exchange)));
      }
      if (api.equals("accounts/promotions/code")) {
        return promotion(q.get("code"));
      }
      Cloud.Token token = cloud.validToken(exchange.getRequestHeaders().getFirst("X-Valvavan-At"));
      if (token == null) {
        return Reply.error(401, "missing or expired access token");
      }
      if (rest.size() >= 2 && rest.get(0).equals("users")) {
        return user(token, rest.get(1), q.get("view_id"));
      }
      if (rest.size() == 3 && rest.get(0).equals("contents")) {
        return content(exchange, token, rest.get(1), rest.get(2), q, false);
      }
      if (rest.size() == 5 && rest.get(0).equals("previews") && rest.get(1).equals("kinds")) {
        return preview(exchange, token, rest.get(2), rest.get(3), rest.get(4), q);
      }
      if (api.equals("logs")) {
        return logs(token, q.get("asof"));
      }
      if (api.equals("query") && method.equals("POST")) {
        return search(token, new JSONObject(body(exchange)));
      }
      return Reply.error(404, "no such resource " + path);
    }
    switch (first) {
      case "confirm":
        return cloud.confirm(q.get("token"))
            ? page("E-mail confirmed", "<p>Your account is confirmed. You can sign in now.</p>")
            : Reply.text(404, "text/html", "<html><body><p>This link is not valid.</p></body></html>");
      case "loop":
        return publicView(parts.size() > 1 ? parts.get(1) : null);
      case "w":
        if (parts.size() > 2 && parts.get(1).equals("share")) {
          return publicView(parts.get(2));
        }
        return Reply.error(404, "no such page " + path);
      case "u":
        return invitation(q.get("view"));
      case "resetpassword":
        return page("Reset password", "<p>Enter the e-mail address of your account.</p>"
            + "<form method='post'><input name='email' type='email'></form>");
      case "account":
        return page("Your account", "<p>Sign in to manage your account, subscription and two-step verification.</p>");
      case "join":
        return page("Join", "<p>Create an account to keep your photos, videos, music and documents.</p>");
      case "links":
        return links();
      default:
        return Reply.error(404, "no such page " + path);
    }
  }

  private static Reply page(String title, String html) {
    return Reply.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + esc(title)
        + "</title></head><body><h1>" + esc(title) + "</h1>" + html + "</body></html>");
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
  }

  // ------------------------------------------------------------------ accounts
  private Reply tokens(JSONObject request) throws JSONException {
    String grant = request.optString("grant_type");
    if (grant.equals("password")) {
      Cloud.Account a = cloud.byEmail(request.optString("identifier"));
      if (a == null || !cloud.checkPassword(a, request.optString("password"))) {
        return Reply.error(401, "e-mail or password is wrong");
      }
      if (!a.confirmed) {
        return Reply.error(403, "e-mail address not confirmed");
      }
      Cloud.Token t = cloud.issueToken(a.userId, request.optString("device_id"));
      JSONObject json = new JSONObject();
      json.put("access_token", t.auth);
      json.put("refresh_token", t.refresh);
      json.put("user_id", Long.toString(a.userId));
      return Reply.json(200, json);
    }
    if (grant.equals("refresh_token")) {
      String scope = request.optString("scope");
      Cloud.Token t = scope.startsWith("readdoc")
          ? cloud.documentToken(request.optString("refresh_token"), scope)
          : cloud.refresh(request.optString("refresh_token"));
      if (t == null) {
        return Reply.error(401, "refresh token rejected");
      }
      JSONObject json = new JSONObject();
      json.put("access_token", t.auth);
      json.put("user_id", Long.toString(t.userId));
      return Reply.json(200, json);
    }
    return Reply.error(400, "unsupported grant type " + grant);
  }

  private Reply promotion(String code) throws JSONException {
    synchronized (cloud) {
      if (!cloud.isPromotion(code)) {
        return Reply.error(400, "unknown promotion code");
      }
      JSONObject json = new JSONObject();
      json.put("code", code.trim().toUpperCase(Locale.ROOT));
      json.put("days", cloud.promotions.get(code.trim().toUpperCase(Locale.ROOT)));
      return Reply.json(200, json);
    }
  }

  private Reply user(Cloud.Token token, String id, String viewHex) throws Reply, JSONException {
    long userId;
    try {
      userId = Long.parseLong(id);
    } catch (NumberFormatException e) {
      throw Reply.error(400, "bad user id " + id);
    }
    synchronized (cloud) {
      Cloud.Account a = cloud.account(userId);
      if (a == null) {
        throw Reply.error(404, "no such user");
      }
      boolean self = userId == token.userId;
      if (!self) {
        boolean shared = false;
        for (Cloud.View v : cloud.viewsOf(token.userId)) {
          if (v.members.contains(userId) && (viewHex == null || v.hex().equals(viewHex))) {
            shared = true;
          }
        }
        if (!shared) {
          throw Reply.error(403, "user " + userId + " shares no view with you");
        }
      }
      JSONObject json = new JSONObject();
      json.put("id", Long.toString(userId));
      json.put("first_name", a.firstName);
      json.put("last_name", a.lastName);
      JSONArray emails = new JSONArray();
      if (a.email != null) {
        emails.put(a.email);
      }
      json.put("emails", emails);
      if (self) {
        json.put("referrer_id", Ids.sha256("referrer:" + userId).substring(0, 12));
        JSONArray views = new JSONArray();
        for (Cloud.View v : cloud.viewsOf(userId)) {
          JSONObject view = new JSONObject();
          view.put("id", v.hex());
          view.put("name", v.name);
          view.put("is_home", v.type == 1);
          view.put("is_archive", v.type == 2);
          view.put("is_public", v.isPublic);
          if (v.members.size() > 1) {
            JSONArray users = new JSONArray();
            for (long member : v.members) {
              users.put(Long.toString(member));
            }
            view.put("users", users);
          }
          views.put(view);
        }
        json.put("views", views);
      }
      return Reply.json(200, json);
    }
  }

  // ------------------------------------------------------------------ documents
  private Cloud.Revision revision(Cloud.Token token, String docHex, String revHex, Map<String, String> q)
      throws Reply {
    synchronized (cloud) {
      Cloud.View view = cloud.view(Ids.parse(q.get("view_id")));
      if (view == null || !cloud.canRead(token.userId, view)) {
        throw Reply.error(403, "view not readable");
      }
      Cloud.Document doc = cloud.document(Ids.parse(docHex));
      if (doc == null || doc.deleted || !view.docs.containsKey(doc.hex())) {
        throw Reply.error(404, "no such document in the view");
      }
      if (token.docScope != null && !token.docScope.contains("d=" + doc.hex())) {
        throw Reply.error(403, "token is for another document");
      }
      Cloud.Revision rev = doc.revision(Ids.parse(revHex));
      if (rev == null) {
        throw Reply.error(404, "no such revision");
      }
      String branch = q.get("branch_id");
      if (branch != null && !branch.equals(Ids.hex(rev.branchId))) {
        throw Reply.error(404, "revision is not on branch " + branch);
      }
      return rev;
    }
  }

  private Reply content(HttpExchange exchange, Cloud.Token token, String docHex, String revHex,
      Map<String, String> q, boolean asVideo) throws Reply, IOException {
    Cloud.Revision rev = revision(token, docHex, revHex, q);
    File payload = rev.payload;
    long length = payload.length();
    long start = 0;
    long end = length - 1;
    String range = exchange.getRequestHeaders().getFirst("Range");
    boolean partial = false;
    if (range != null && range.startsWith("bytes=")) {
      String[] bounds = range.substring(6).split("-", -1);
      try {
        if (!bounds[0].isEmpty()) {
          start = Long.parseLong(bounds[0]);
          if (bounds.length > 1 && !bounds[1].isEmpty()) {
            end = Math.min(end, Long.parseLong(bounds[1]));
          }
        } else if (bounds.length > 1 && !bounds[1].isEmpty()) {
          start = Math.max(0, length - Long.parseLong(bounds[1]));
        }
      } catch (NumberFormatException e) {
        throw Reply.error(416, "bad range " + range);
      }
      if (start > end || start >= length) {
        throw Reply.error(416, "range not satisfiable");
      }
      partial = true;
    }
    String type = rev.string(Keys.CONTENT_TYPE);
    exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    long count = end - start + 1;
    if (partial) {
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }
    exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
    try (RandomAccessFile in = new RandomAccessFile(payload, "r"); OutputStream out = exchange.getResponseBody()) {
      in.seek(start);
      byte[] buffer = new byte[64 * 1024];
      long left = count;
      while (left > 0) {
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
        if (n < 0) {
          break;
        }
        out.write(buffer, 0, n);
        left -= n;
      }
    }
    exchange.close();
    throw new Reply(206, null, new byte[0]);
  }

  private Reply preview(HttpExchange exchange, Cloud.Token token, String kind, String docHex,
      String revHex, Map<String, String> q) throws Reply, IOException {
    Cloud.Revision rev = revision(token, docHex, revHex, q);
    long kinds = rev.metadata.containsKey(Keys.PREVIEW_KINDS_AVAILABLE)
        ? rev.metadata.get(Keys.PREVIEW_KINDS_AVAILABLE).asLong() : 0;
    switch (kind) {
      case "thumbnail": {
        if ((kinds & Keys.PREVIEW_THUMBNAIL) == 0) {
          throw Reply.error(404, "no thumbnail for " + rev.string(Keys.CONTENT_TYPE));
        }
        BufferedImage image = ImageIO.read(rev.payload);
        if (image == null) {
          throw Reply.error(404, "payload is no readable image");
        }
        return jpeg(scale(image, intParam(q, "width"), intParam(q, "height"), "fill".equals(q.get("mode"))));
      }
      case "multipage": {
        if ((kinds & Keys.PREVIEW_MULTIPAGE) == 0) {
          throw Reply.error(404, "no pages for " + rev.string(Keys.CONTENT_TYPE));
        }
        int pages = (int) rev.metadata.get(Keys.TYPE_PAGE_COUNT).asLong();
        int page = Math.max(1, intParam(q, "pagenumber"));
        if (page > pages) {
          throw Reply.error(404, "page " + page + " of " + pages);
        }
        // The page image is a blank letter-size sheet with only the file name and "Page n of m"
        // drawn on it, so the payload's own pages are never rendered here, unlike the real page
        // preview.
        return jpeg(pageImage(rev.string(Keys.FILENAME), page, pages));
      }
      case "html": {
        if ((kinds & Keys.PREVIEW_HTML) == 0) {
          throw Reply.error(404, "no HTML preview for " + rev.string(Keys.CONTENT_TYPE));
        }
        String text = new String(Files.readAllBytes(rev.payload.toPath()), StandardCharsets.UTF_8);
        if ("text/html".equals(rev.string(Keys.CONTENT_TYPE))) {
          return Reply.text(200, "text/html; charset=utf-8", text);
        }
        return page(rev.string(Keys.FILENAME), "<pre>" + esc(text) + "</pre>");
      }
      case "video": {
        if ((kinds & Keys.PREVIEW_VIDEO) != 0 && "hls".equals(q.get("type"))) {
          // No HLS renditions are made here: the stream request is redirected to the payload stream.
          exchange.getResponseHeaders().set("Location",
              exchange.getRequestURI().toString().replace("type=hls", "type=payload"));
          return Reply.text(302, "text/plain", "");
        }
        if ((kinds & Keys.PREVIEW_VIDEO) == 0 || !"payload".equals(q.get("type"))) {
          throw Reply.error(404, "no " + q.get("type") + " stream for " + rev.string(Keys.CONTENT_TYPE));
        }
        return content(exchange, token, docHex, revHex, q, true);
      }
      default:
        throw Reply.error(404, "no " + kind + " previews are made");
    }
  }

  private static int intParam(Map<String, String> q, String name) {
    try {
      return q.containsKey(name) ? Integer.parseInt(q.get(name)) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  static BufferedImage scale(BufferedImage source, int width, int height, boolean fill) {
    int w = source.getWidth();
    int h = source.getHeight();
    if (width <= 0 && height <= 0) {
      width = Math.min(w, 512);
    }
    double sx = width > 0 ? width / (double) w : Double.NaN;
    double sy = height > 0 ? height / (double) h : Double.NaN;
    double s = Double.isNaN(sx) ? sy : Double.isNaN(sy) ? sx : fill ? Math.max(sx, sy) : Math.min(sx, sy);
    int tw = Math.max(1, (int) Math.round(w * s));
    int th = Math.max(1, (int) Math.round(h * s));
    int outW = fill && width > 0 ? width : tw;
    int outH = fill && height > 0 ? height : th;
    BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, outW, outH);
    g.drawImage(source, (outW - tw) / 2, (outH - th) / 2, tw, th, null);
    g.dispose();
    return out;
  }

  private static BufferedImage pageImage(String name, int page, int pages) {
    BufferedImage out = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = out.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 612, 792);
    g.setColor(Color.DARK_GRAY);
    g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
    g.drawString(name == null ? "" : name, 48, 72);
    g.drawString("Page " + page + " of " + pages, 48, 720);
    g.dispose();
    return out;
  }

  private static Reply jpeg(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return new Reply(200, "image/jpeg", out.toByteArray());
  }

  private Reply logs(Cloud.Token token, String asOf) {
    StringBuilder sb = new StringBuilder();
    for (String line : cloud.logFor(token.userId)) {
      sb.append(line).append('\n');
    }
    return Reply.text(200, "text/plain; charset=utf-8", sb.toString());
  }

  // ------------------------------------------------------------------ search (JSON lines)
  private Reply search(Cloud.Token token, JSONObject request) throws JSONException {
    StringBuilder lines = new StringBuilder();
    for (Iterator<String> ids = request.keys(); ids.hasNext(); ) {
      String qid = ids.next();
      JSONObject sub = request.getJSONObject(qid);
      List<Map<Integer, Val>> docs = searchDocuments(token.userId, sub.optString("view_id", null));
      JSONArray predicates = sub.optJSONArray("predicates");
      List<Map<Integer, Val>> matched = new ArrayList<>();
      for (Map<Integer, Val> doc : docs) {
        boolean pass = true;
        for (int i = 0; predicates != null && i < predicates.length() && pass; i++) {
          JSONObject p = predicates.getJSONObject(i);
          pass = matches(doc.get(p.getInt("attribute")), p.getString("operator"), p.opt("value"));
        }
        if (pass) {
          matched.add(doc);
        }
      }
      sortDocuments(matched, sub.optJSONArray("sorts"));
      JSONObject aggregation = sub.optJSONObject("aggregation");
      if (aggregation != null && aggregation.optInt("limit", 0) > 0) {
        JSONArray keys = aggregation.optJSONArray("attributes");
        Map<String, Object[]> groups = new LinkedHashMap<>();
        for (Map<Integer, Val> doc : matched) {
          JSONObject value = new JSONObject();
          StringBuilder groupKey = new StringBuilder();
          for (int i = 0; keys != null && i < keys.length(); i++) {
            Val v = doc.get(keys.getInt(i));
            if (v != null) {
              value.put(Integer.toString(keys.getInt(i)), v.json());
              groupKey.append(keys.getInt(i)).append('=').append(v.text()).append(';');
            }
          }
          Object[] group = groups.computeIfAbsent(groupKey.toString(), k -> new Object[] {value, 0});
          group[1] = (Integer) group[1] + 1;
        }
        int limit = aggregation.getInt("limit");
        for (Object[] group : groups.values()) {
          if (limit-- <= 0) {
            break;
          }
          JSONObject line = new JSONObject();
          line.put("qid", qid);
          line.put("count", group[1]);
          line.put("value", group[0]);
          lines.append(line).append('\n');
        }
      } else {
        int limit = sub.optInt("limit", 0);
        JSONArray attributes = sub.optJSONArray("attributes");
        int sent = 0;
        for (Map<Integer, Val> doc : matched) {
          if (limit >= 0 && sent >= limit) {
            break;
          }
          JSONObject value = new JSONObject();
          for (int key : new int[] {Keys.VIEW_ID, Keys.DOC_ID, Keys.REV_ID, Keys.BRANCH_ID}) {
            value.put(Integer.toString(key), doc.get(key).json());
          }
          for (int i = 0; attributes != null && i < attributes.length(); i++) {
            Val v = doc.get(attributes.getInt(i));
            if (v != null) {
              value.put(Integer.toString(attributes.getInt(i)), v.json());
            }
          }
          JSONObject line = new JSONObject();
          line.put("qid", qid);
          line.put("score", 1.0);
          line.put("value", value);
          lines.append(line).append('\n');
          sent++;
        }
      }
      JSONObject last = new JSONObject();
      last.put("qid", qid);
      last.put("count", matched.size());
      last.put("last", true);
      last.put("complete", true);
      lines.append(last).append('\n');
    }
    return Reply.text(200, "application/json", lines.toString());
  }

  /** The view's head revisions, or every revision in the user's views for an ad-hoc query. */
  private List<Map<Integer, Val>> searchDocuments(long user, String viewHex) {
    List<Map<Integer, Val>> out = new ArrayList<>();
    synchronized (cloud) {
      List<Cloud.View> views = new ArrayList<>();
      if (viewHex != null) {
        Cloud.View v = cloud.view(Ids.parse(viewHex));
        if (cloud.canRead(user, v)) {
          views.add(v);
        }
      } else {
        views.addAll(cloud.viewsOf(user));
      }
      for (Cloud.View v : views) {
        for (Cloud.Document d : cloud.documentsIn(v)) {
          List<Cloud.Revision> revisions = viewHex != null ? Arrays.asList(d.head()) : d.revisions;
          for (Cloud.Revision r : revisions) {
            out.add(Queries.documentValues(v, d, r, 0));
          }
        }
      }
    }
    return out;
  }

  private static boolean matches(Val v, String op, Object value) throws JSONException {
    switch (op) {
      case "X": return v != null;
      case "NX": return v == null;
      case "^":
      case "!^": {
        boolean in = false;
        JSONArray list = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; v != null && i < list.length(); i++) {
          in |= compare(v, list.get(i)) == 0;
        }
        return op.equals("^") == in;
      }
      default:
        break;
    }
    if (v == null) {
      return op.equals("!");
    }
    if (op.equals("~")) {
      return v.text().toLowerCase(Locale.ROOT).contains(String.valueOf(value).toLowerCase(Locale.ROOT));
    }
    int c = compare(v, value);
    switch (op) {
      case "=": return c == 0;
      case "!": return c != 0;
      case "<": return c < 0;
      case "<=": return c <= 0;
      case ">": return c > 0;
      case ">=": return c >= 0;
      default: return false;
    }
  }

  private static int compare(Val v, Object value) {
    if (value instanceof Number && v.isNumber()) {
      return Double.compare(v.asDouble(), ((Number) value).doubleValue());
    }
    if (value instanceof Boolean && v.type == Val.BOOLEAN) {
      return Boolean.compare((Boolean) v.value, (Boolean) value);
    }
    String other = String.valueOf(value);
    if (v.type == Val.BOOLEAN) {
      return v.text().compareToIgnoreCase(other);
    }
    if (v.isNumber()) {
      try {
        return Double.compare(v.asDouble(), Double.parseDouble(other));
      } catch (NumberFormatException e) {
        return v.text().compareTo(other);
      }
    }
    return v.text().compareToIgnoreCase(other);
  }

  private static void sortDocuments(List<Map<Integer, Val>> docs, JSONArray sorts) throws JSONException {
    if (sorts == null) {
      return;
    }
    List<int[]> order = new ArrayList<>();
    for (int i = 0; i < sorts.length(); i++) {
      JSONObject s = sorts.getJSONObject(i);
      order.add(new int[] {s.getInt("attribute"), s.optBoolean("ascending", true) ? 1 : -1});
    }
    docs.sort((a, b) -> {
      for (int[] o : order) {
        Val x = a.get(o[0]);
        Val y = b.get(o[0]);
        int c = x == null || y == null ? (x == y ? 0 : x == null ? 1 : -1) : o[1] * x.compareTo(y);
        if (c != 0) {
          return c;
        }
      }
      return 0;
    });
  }

  // ------------------------------------------------------------------ pages
  private Reply publicView(String viewHex) throws Reply {
    synchronized (cloud) {
      Cloud.View v = cloud.view(Ids.parse(viewHex));
      if (v == null || v.deleted || !v.isPublic) {
        throw Reply.text(404, "text/html", "<html><body><p>This collection is not shared.</p></body></html>");
      }
      StringBuilder list = new StringBuilder("<ul>");
      for (Cloud.Document d : cloud.documentsIn(v)) {
        list.append("<li>").append(esc(d.head().string(Keys.FILENAME))).append("</li>");
      }
      list.append("</ul>");
      return page(v.name == null || v.name.isEmpty() ? "Shared collection" : v.name, list.toString());
    }
  }

  private Reply invitation(String viewHex) throws Reply {
    synchronized (cloud) {
      Cloud.View v = cloud.view(Ids.parse(viewHex));
      if (v == null || v.deleted) {
        throw Reply.text(404, "text/html", "<html><body><p>This invitation is no longer valid.</p></body></html>");
      }
      Cloud.Account owner = cloud.account(v.ownerId);
      return page("Invitation", "<p>" + esc(owner == null ? "Someone" : owner.displayName())
          + " shared \"" + esc(v.name) + "\" with you. Sign in or join to see it.</p>");
    }
  }

  private Reply links() {
    StringBuilder list = new StringBuilder("<ul>");
    synchronized (cloud) {
      for (Cloud.View v : cloud.views.values()) {
        if (v.isPublic && !v.deleted) {
          list.append("<li><a href='/loop/").append(v.hex()).append("'>").append(esc(v.name)).append("</a></li>");
        }
      }
    }
    return page("Shared links", list.append("</ul>").toString());
  }
}
