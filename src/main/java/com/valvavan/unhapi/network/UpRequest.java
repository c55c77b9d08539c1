/*
 * Builds and runs HTTP calls through OkHttp against a gateway's API. A GenericBuilder collects the
 * path, query, headers, body, method and token provider, and build seals it into an UpRequest.
 * Each reader (readBytes, readString, readJson, readJsonLines, getRedirectLocation) goes through
 * execute, which rebuilds the URL on every attempt. execute retries network errors with backoff,
 * refreshes the token on a 401 when the provider allows it, and fails at once on other unexpected
 * codes. The open response is kept in lastResponse so that readers can read its code and close it,
 * and an optional offline detector is told when work starts, before each call and when it goes
 * idle.
 */
package com.valvavan.unhapi.network;

import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import valvavan.UpGateway;

public final class UpRequest {
  /**
   * Used in two places: buildUrl calls getToken on every attempt to fill the access-token header,
   * and execute calls shouldRefresh and refresh after a 401.
   */
  public interface AccessTokenProvider {
    /** @return true if token needs to be refreshed. */
    boolean shouldRefresh();
    void refresh();
    String getToken();
  }

  /**
   * onStart runs once per execute and onBeforeCall before each attempt's network call. onIdle runs
   * from closeTask about CLOSE_DELAY_SECONDS after execute ends, whether it returned or threw.
   */
  public interface OfflineDetector {
    void onStart();
    void onBeforeCall();
    void onIdle();
  }

  public enum RequestType {
    GET("GET"),
    POST("POST");
    private final String value;
    RequestType(String s) { this.value = s; }
    public String getValue() { return value; }
  }

  public enum ContentType {
    JSON("application/json"),
    MSGPACK("application/msgpack");
    private final String value;
    ContentType(String s) { this.value = s; }
    public String getValue() { return value; }
  }

  public static final String ACCESS_TOKEN_HEADER = "X-Valvavan-At";

  private static final String LOG_TAG = "UpRequest";
  private static final int BUFFER_SIZE = 4 * 1024;

  private static final String LOCATION_HEADER = "Location";

  // And the retry backoff base and max retry for network exceptions
  private static final int MAX_RETRIES = 10;
  /**
   * Backoff doubles per attempt: attempt 1 waits 100 ms, attempt 2 waits 200 ms, and attempt 9
   * waits 100 * 2^8 = 25600 ms.
   */
  private static final int RETRY_BACKOFF_BASE_MS = 100;
  // add some delay before retrying if token was refreshed (milliseconds)
  private static final int TOKEN_REFRESH_DELAY_MS = 1000;

  private static final long CLOSE_DELAY_SECONDS = 5;

  /**
   * Static and single-threaded, so the idle callbacks of every UpRequest run one after another on
   * the same thread.
   */
  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

  private final GenericBuilder builder;
  private final OfflineDetector offlineDetector;
  /**
   * Each execute schedules its own run of this task, so overlapping or back-to-back requests can
   * produce several onIdle calls.
   */
  private final Runnable closeTask = new Runnable() {
    @Override
    public void run() {
      if (offlineDetector != null) {
        offlineDetector.onIdle();
      }
    }
  };

  /**
   * Every body is labelled text/plain at the OkHttp level, whichever ContentType the builder
   * chose.
   */
  private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");

  private UpRequest(GenericBuilder builder, OfflineDetector offlineDetector) {
    if (builder == null) {
      throw new IllegalArgumentException("builder cannot be null");
    }
    this.builder = builder;
    this.offlineDetector = offlineDetector;
  }

  /**
   * Any URL starting with "http" passes, which includes "https". Other schemes throw an
   * IOException, which execute treats like a network error and retries. Because Accept-Encoding is
   * set explicitly, OkHttp leaves gzip bodies compressed, which is why openStream unwraps them
   * itself.
   */
  private static void addGzipHeader(Request.Builder builder, final String urlString) throws IOException {
    if (!urlString.startsWith("https") && !urlString.startsWith("http")) {
      throw new IOException("protocol  for url '" + urlString + "' not supported");
    }

    // Tell the server that we have Gzip compression, if the server support, we will receive Gziped.
    builder.header("Accept-Encoding", "gzip");
  }

  /**
   * Attempts outside 1 to MAX_RETRIES - 1 return at once. execute passes i + 1, so the failure on
   * the tenth attempt does not sleep. An interrupt only cuts the wait short.
   */
  private static final void sleepBeforeRetry(int attempt) {
    if (attempt <= 0 || attempt >= MAX_RETRIES) {
      return;
    }
    long delayMillis = RETRY_BACKOFF_BASE_MS * ((long)Math.pow(2, (attempt - 1)));

    try {
      UpLog.info(LOG_TAG, "Retrying connecting in " + delayMillis + " ms.");
      Thread.sleep(delayMillis);
    } catch (InterruptedException e) {
      // Ignored.
    }
  }

  // helper interface that let you configure the request, and extract the return value
  private interface ResponseExtractor<T> {
    /**
     * Called once, on the response that ends execute: a 200, 206, 301, 302 or 303, or a 401 that
     * cannot be refreshed.
     */
    T extract(Response response, int responseCode);
    /**
     * Called on a fresh Request.Builder on every attempt, so the method and body must be set again
     * each time.
     */
    void configure(Request.Builder connection);
  }

  /**
   * Returns the body stream for 200 or 206 and null for any other code that reaches extract. The
   * response stays open in lastResponse, and the caller must close it, as readBytes and
   * readJsonLines do.
   */
  public InputStream openStream() {
    return execute(new ResponseExtractor<InputStream>() {

      @Override
      public InputStream extract(Response response, int responseCode) {
        try {

          // Check http code first.
          if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
            return null;
          }

          // Check if the InputStream is gzipped.
          InputStream is = response.body().byteStream();
          // Only an exact "gzip" value is unwrapped; any other encoding is returned as sent.
          if ("gzip".equals(response.header("Content-Encoding"))) {
            is = new GZIPInputStream(is);
          }

          return is;

        } catch (IOException e) {
          // Creating the GZIPInputStream reads the gzip header, so a malformed body surfaces here
          // as an unchecked-looking IOException.
          throw sneakyThrow(e);
        }
      }

      @Override
      public void configure(Request.Builder requestBuilder) {

        // A body forces POST even after useGet. A POST without a body sends an empty one, because
        // OkHttp's post needs a body.
        if (builder.body != null) {
          // There is a body. It could be lots of stuff, such as Json, Html, Binary ..
          requestBuilder.post(RequestBody.create(TEXT_PLAIN, builder.body));
        } else if (builder.requestType == RequestType.POST) {
          requestBuilder.post(RequestBody.create(TEXT_PLAIN, new byte[0]));
        }
      }
    });
  }

  /**
   * Per-instance state shared between execute and the readers, with no synchronization, so one
   * UpRequest should serve one read at a time.
   */
  private Response lastResponse = null;

  private <T> T execute(ResponseExtractor<T> responseExtractor) {
    try {
      if (offlineDetector != null) {
        offlineDetector.onStart();
      }
      // Holds the error to report if the loop ends without returning. It is cleared after a
      // successful token refresh so that an older network error is not reported.
      IOException lastException = null;

      for (int i = 0; i < MAX_RETRIES; i++) {
        try {
          // Rebuilt on each attempt so that a token refreshed after a 401 goes into the next
          // attempt's header.
          UpRequestUrl url = builder.buildUrl();
          final String urlString = url.getFullUrl();
          Request.Builder requestBuilder = new Request.Builder().url(urlString);
          addGzipHeader(requestBuilder, urlString);

          for (Map.Entry<String,String> header : url.getRequestProperties().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
          }

          responseExtractor.configure(requestBuilder);

          if (offlineDetector != null) {
            offlineDetector.onBeforeCall();
          }

          Request request = requestBuilder.build();
          lastResponse = builder.client.newCall(request).execute();
          int responseCode = lastResponse.code();
          UpLog.debug(LOG_TAG, "responseCode [" + responseCode + "] for url [" + urlString + "]");
          boolean refreshToken = false;
          switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
              return responseExtractor.extract(lastResponse, responseCode);
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
              return responseExtractor.extract(lastResponse, responseCode);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              // if unauthorized, try to refresh the token, before giving up
              UpLog.info(LOG_TAG, "Unauthorized, trying to refresh token");
              final AccessTokenProvider tokenProvider = builder.tokenProvider;
              // A refresh consumes one of the MAX_RETRIES attempts. If shouldRefresh stays true
              // and the server keeps answering 401, the loop can spend every attempt refreshing.
              if (tokenProvider != null && tokenProvider.shouldRefresh()) {
                refreshToken = true;
                tokenProvider.refresh();
                lastResponse.close();
                lastResponse = null;
                // Leaves only the switch; the refreshToken block below then waits before the next
                // loop pass.
                break;
              }
              UpLog.info(LOG_TAG, "Cannot refresh token");
              // openStream turns this 401 into a null stream, and readBytes then throws
              // UpRequestException carrying 401.
              return responseExtractor.extract(lastResponse, responseCode);
            default:
              final String anything = lastResponse.message();
              lastException = new UpRequestException("Request failed with response code: " + responseCode +
                  ", message: " + anything, responseCode);
              if (lastResponse != null) {
                lastResponse.close();
                lastResponse = null;
              }
              // Fail without retrying.
              i = MAX_RETRIES;
              continue;
          }
          if (refreshToken) {
            try {
              // The fixed one-second wait happens only after a refresh; network errors use the
              // exponential backoff instead.
              Thread.sleep(TOKEN_REFRESH_DELAY_MS);
            } catch (InterruptedException e) {
            }
            UpLog.info(LOG_TAG, "Token refreshed, retrying the call");
            lastException = null;
          }
        } catch (IOException e) {
          // The response, if any, is closed before the next attempt, so a failed attempt does not
          // leave a response open.
          lastException = e;
          UpLog.warn(LOG_TAG, "Network exception", e);
          if (lastResponse != null) {
            lastResponse.close();
            lastResponse = null;
          }
          sleepBeforeRetry(i + 1);
          // Continue to retry.
        }
      }
      if (lastException != null) {
        throw sneakyThrow(lastException);
      }
      // Reached when no error was recorded, for example when all ten attempts ended in a token
      // refresh.
      throw sneakyThrow(new IOException("Request failed with to many retries: " + MAX_RETRIES));
    } finally {
      // Runs on every exit, including the exceptions above, so the idle signal is always
      // scheduled.
      EXECUTOR.schedule(closeTask, CLOSE_DELAY_SECONDS, TimeUnit.SECONDS);
    }
  }

  /**
   * Returns the Location header for 301, 302 or 303, and null for 200, 206 or an unrefreshable
   * 401. Unlike openStream, extract closes the response itself, so lastResponse is left pointing
   * at a closed response.
   */
  public String getRedirectLocation() {
    return execute(new ResponseExtractor<String>() {

      @Override
      public String extract(Response response, int responseCode) {
        try {
          switch (responseCode) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
              return response.header(LOCATION_HEADER);
          }
          return null;
        } finally {
          response.close();
        }
      }

      @Override
      public void configure(Request.Builder connection) {
        if (builder.body != null) {
          connection.post(RequestBody.create(TEXT_PLAIN, builder.body));
        } else if (builder.requestType == RequestType.POST) {
          connection.post(RequestBody.create(TEXT_PLAIN, new byte[0]));
        }
      }
    });
  }

  /**
   * Parses the request response as JSON.
   *
   * @return a JSON object
   */
  public JSONObject readJson() throws IOException {
    // Reads the whole body through readString. A parse failure is rethrown as IOException, and a
    // bad status is already an UpRequestException.
    String s = this.readString();
    try {
      return new JSONObject(s);
    } catch (JSONException ex) {
      throw new IOException(ex);
    }
  }

  /**
   * Copies each read into an exactly sized chunk, then joins the chunks. For a 10000-byte body
   * read in full 4096-byte pieces, the chunks are 4096, 4096 and 1808, and the result is one
   * 10000-byte array. A read of 0 just loops again; only -1 ends the loop.
   */
  @SuppressWarnings({"all"})
  private static byte[] readAll(InputStream inputStream) throws IOException {
    Preconditions.checkNotNull(inputStream);

    // first read all the data into a list of byte arrays
    List<byte[]> byteArrays = new ArrayList<byte[]>();
    byte[] buffer = new byte[BUFFER_SIZE];
    long totalSize = 0;

    while (true) {
      int result = inputStream.read(buffer, 0, BUFFER_SIZE);
      if (result > 0) {
        byte[] bytes = new byte[result];
        System.arraycopy(buffer, 0, bytes, 0, result);
        byteArrays.add(bytes);
        totalSize += result;
      }
      if (result < 0) {
        break;
      }
    }

    // and now join all the bytes together
    byte[] all = new byte[(int) totalSize];
    int position = 0;
    for (byte[] bytes : byteArrays) {
      System.arraycopy(bytes, 0, all, position, bytes.length);
      position += bytes.length;
    }

    return all;
  }

  public byte[] readBytes() throws IOException {
    InputStream inputStream = this.openStream();
    // A null stream means the status was not 200 or 206, so the code is read from lastResponse and
    // thrown as UpRequestException after the response is closed.
    if (inputStream == null) {
      int code = lastResponse.code();
      lastResponse.close();
      lastResponse = null;
      throw new UpRequestException("Request failed with response code: " + code, code);
    }
    try {
      return readAll(inputStream);
    } finally {
      try {
        inputStream.close();
      } catch (IOException ex) {
        UpLog.logWarn("error while closing stream: ", ex);
      }
      // The stream and the response are both closed whether readAll succeeds or throws.
      lastResponse.close();
      lastResponse = null;
    }
  }

  public String readString() throws IOException {
    byte[] result = readBytes();
    // Decodes with the platform's default charset, not the utf-8 named in the request headers.
    return new String(result);
  }

  /**
   * Reads a list of objects from a stream of JSON lines.
   *
   * @return a list of JSONObjects
   * @throws java.io.IOException if error
   */
  public List<JSONObject> readJsonLines() throws IOException {
    // Each non-blank line must hold one complete JSON object; blank lines are skipped and the
    // reader uses the default charset.
    InputStream is = null;
    BufferedReader reader = null;
    try {
      List<JSONObject> ret = new ArrayList<>();
      is = this.openStream();
      if (is == null) {
        int code = lastResponse.code();
        lastResponse.close();
        lastResponse = null;
        throw new UpRequestException("Request failed with response code: " + code, code);
      }
      reader = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0) {
          ret.add(new JSONObject(line));
        }
      }
      return ret;
    } catch (JSONException ex) {
      throw new IOException(ex);
    } finally {
      if (reader != null) {
        reader.close();
      }
      if (is != null) {
        is.close();
      }
    }
  }

  /**
   * The request is only sent once build is called and one of the readers runs.
   */
  public static UpRequest.GenericBuilder newBuilder(UpGateway gateway, String resourceName, OkHttpClient client) {
    return new UpRequest.GenericBuilder(gateway, resourceName, client);
  }

  public static UpRequest.GenericBuilder newBuilderWithHost(UpGateway gateway, String host, String resourceName, OkHttpClient client) {
    // The gateway is replaced, using its endpoint and the given host, only when both are non-null;
    // otherwise it is passed on unchanged.
    if (host != null && gateway != null) {
      gateway = new UpGateway(gateway.getEndPoint(), host);
    }
    return new UpRequest.GenericBuilder(gateway, resourceName, client);
  }

  /**
   * Like newBuilder, with the gateway's service version replaced by the given one.
   */
  public static UpRequest.GenericBuilder newVersionedBuilder(UpGateway gateway, String serviceVersion, String resourceName, OkHttpClient client) {
    Preconditions.checkNotNull(gateway, "gateway");
    // The endpoint and name are kept, and only the service version changes.
    return new UpRequest.GenericBuilder(new UpGateway(gateway.getEndPoint(), serviceVersion, gateway.getName()), resourceName, client);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * A mutable builder with no synchronization. Every setter except the *If variants with a false
   * flag checks the seal first. build never checks the seal, so calling it again gives another
   * UpRequest that shares this builder's state.
   */
  public static final class GenericBuilder {

    private final UpGateway gateway;
    private final String apiName;
    private final OkHttpClient client;
    private AccessTokenProvider tokenProvider;
    private boolean sealed = false;
    private ContentType requestContentType = ContentType.JSON;
    private ContentType responseContentType = ContentType.JSON;

    private RequestType requestType = RequestType.GET;
    /**
     * A repeated key replaces the earlier value. buildUrl applies these headers last, so they
     * override its defaults such as Content-Type, Accept and Connection.
     */
    private final Map<String,String> headers = new HashMap<>();
    /**
     * Stored in a HashMap, so the order of parameters in the URL is unspecified. Keys and values
     * are appended as given, so the caller must URL-encode them.
     */
    private final Map<String,String> queryParams = new HashMap<>();
    private final List<String> pathSegments = new ArrayList<>();
    private byte[] body;
    private String range;

    private GenericBuilder(UpGateway gateway, String apiName, OkHttpClient client) {
      super();
      Preconditions.checkNotNull(gateway, "gateway");
      Preconditions.checkNotNull(apiName, "apiName");
      Preconditions.checkNotNull(client, "okHttpClient");
      this.gateway = gateway;
      this.apiName = apiName;
      this.client = client;
    }

    private void checkNotSealed() {
      if (sealed) {
        throw new IllegalStateException("builder already sealed");
      }
    }

    public GenericBuilder useJsonRequest() {
      checkNotSealed();
      this.requestContentType =  ContentType.JSON;
      return this;
    }

    public GenericBuilder useMsgpackRequest() {
      checkNotSealed();
      this.requestContentType =  ContentType.MSGPACK;
      return this;
    }

    public GenericBuilder useJsonResponse() {
      checkNotSealed();
      this.responseContentType = ContentType.JSON;
      return this;
    }

    public GenericBuilder useMsgpackResponse() {
      checkNotSealed();
      this.responseContentType = ContentType.MSGPACK;
      return this;
    }

    public GenericBuilder useGet() {
      checkNotSealed();
      this.requestType = RequestType.GET;
      return this;
    }

    public GenericBuilder usePost() {
      checkNotSealed();
      this.requestType = RequestType.POST;
      return this;
    }

    public GenericBuilder addPathSegment(String param) {
      checkNotSealed();
      if (param == null) {
        throw new IllegalArgumentException("param cannot be null");
      }
      pathSegments.add(param);
      return this;
    }

    public GenericBuilder addHeader(String key, String value) {
      checkNotSealed();
      if (key == null) {
        throw new IllegalArgumentException("key cannot be null");
      }
      if (value == null) {
        throw new IllegalArgumentException("value cannot be null");
      }
      headers.put(key, value);
      return this;
    }

    public GenericBuilder addQueryParam(String key, String value) {
      checkNotSealed();
      if (key == null) {
        throw new IllegalArgumentException("key cannot be null");
      }
      if (value == null) {
        throw new IllegalArgumentException("value cannot be null");
      }
      queryParams.put(key, value);
      return this;
    }

    public GenericBuilder addIntQueryParam(String key, int value) {
      addQueryParam(key, Integer.toString(value));
      return this;
    }

    public GenericBuilder addLongQueryParam(String key, long value) {
      addQueryParam(key, Long.toString(value));
      return this;
    }

    public GenericBuilder addQueryParamIf(boolean flag, String key, String value) {
      if (flag) {
        addQueryParam(key, value);
      }
      return this;
    }

    public GenericBuilder addIntQueryParamIf(boolean flag, String key, int value) {
      if (flag) {
        addIntQueryParam(key, value);
      }
      return this;
    }

    /**
     * The body can be set once only; a second call to withBody or withBodyText throws even on an
     * unsealed builder.
     */
    private void setBody(byte[] body) {
      if (this.body != null) {
        throw new IllegalStateException("body already set");
      }
      this.body = body;
    }

    public GenericBuilder withBody(byte[] body) {
      checkNotSealed();
      if (body == null) {
        throw new IllegalArgumentException("body cannot be null");
      }
      setBody(body);
      return this;
    }

    public GenericBuilder withBodyText(String textBody) {
      checkNotSealed();
      if (textBody == null) {
        throw new IllegalArgumentException("body cannot be null");
      }
      // Encodes with the platform's default charset.
      setBody(textBody.getBytes());
      return this;
    }

    public GenericBuilder withTokenProvider(AccessTokenProvider tokenProvider) {
      checkNotSealed();
      if (tokenProvider == null) {
        throw new IllegalArgumentException("accessTokenProvider cannot be null");
      }
      this.tokenProvider = tokenProvider;
      return this;
    }

    public GenericBuilder withRange( String range ) {
      checkNotSealed();
      // A null range is ignored and keeps any range set earlier.
      if ( range != null ) {
        this.range = range;
      }
      return this;
    }

    public UpRequest build(OfflineDetector offlineDetector) {
      // Once sealed, this builder rejects further changes, and the UpRequest reads its fields on
      // every attempt.
      sealed = true;
      return new UpRequest(this, offlineDetector);
    }

    private String buildBaseUrl() {
      // apiName is appended straight after the gateway's base URL with no separator, and each
      // segment is preceded by '/'. With apiName "items" and segments "a" and "b", the result is
      // the base URL followed by "items/a/b".
      StringBuilder sb = new StringBuilder(gateway.getBaseUrl());
      sb.append(apiName);
      if (pathSegments != null) {
        for (String segment : pathSegments) {
          sb.append('/');
          sb.append(segment);
        }
      }
      return sb.toString();
    }

    @Override
    public String toString() {
      return buildBaseUrl();
    }

    public UpRequestUrl buildUrl() {
      String url = buildBaseUrl();
      // With queryParams {k=v, n=5}, this appends "?k=v&n=5", or the pairs in the other order,
      // since HashMap order is unspecified.
      if (!queryParams.isEmpty()) {
        StringBuilder sb = new StringBuilder(url);
        char c = '?';
        for (Map.Entry<String,String> qp : queryParams.entrySet()) {
          sb.append(c);
          sb.append(qp.getKey());
          sb.append('=');
          sb.append(qp.getValue());
          c = '&';
        }
        url = sb.toString();
      }
      // build headers
      Map<String,String> props = new HashMap<>();
      props.put("Content-Type", requestContentType.getValue());
      props.put("Accept", responseContentType.getValue());
      props.put("charset", "utf-8");
      final AccessTokenProvider tokenProvider = this.tokenProvider;
      if (tokenProvider != null) {
        // Called on every buildUrl, so each retry sends the provider's current token.
        String token = tokenProvider.getToken();
        props.put(ACCESS_TOKEN_HEADER, token);
      }
      if ( range != null ) {
        props.put( "Range", range );
      }
      props.put( "Connection", "close");
      if (!headers.isEmpty()) {
        for (Map.Entry<String,String> header : headers.entrySet()) {
          props.put(header.getKey(), header.getValue());
        }
      }
      // Returns a new UpRequestUrl on each call, holding a new property map.
      return new UpRequestUrl(url, requestType, props);
    }
  }
}
