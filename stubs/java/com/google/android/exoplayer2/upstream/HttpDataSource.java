// Stand-in for ExoPlayer's HttpDataSource (2.5-era, not served on Maven Central).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {

  /** Makes HTTP data sources that send the default request properties. */
  interface Factory extends DataSource.Factory {
    @Override
    HttpDataSource createDataSource();

    RequestProperties getDefaultRequestProperties();

    void setDefaultRequestProperty(String name, String value);

    void clearDefaultRequestProperty(String name);

    void clearAllDefaultRequestProperties();
  }

  /** Request headers. */
  final class RequestProperties {
    private final Map<String, String> properties = new HashMap<>();

    public synchronized void set(String name, String value) {
      properties.put(name, value);
    }

    public synchronized void remove(String name) {
      properties.remove(name);
    }

    public synchronized void clear() {
      properties.clear();
    }

    public synchronized Map<String, String> getSnapshot() {
      return Collections.unmodifiableMap(new HashMap<>(properties));
    }
  }

  /** A failure while reading over HTTP. */
  class HttpDataSourceException extends IOException {
    public final DataSpec dataSpec;

    /**
     * Unlike ExoPlayer's HttpDataSourceException, this one has no type field saying whether
     * opening, reading or closing failed, and its constructors take no such type.
     */
    public HttpDataSourceException(String message, DataSpec dataSpec) {
      super(message);
      this.dataSpec = dataSpec;
    }

    public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
      super(cause);
      this.dataSpec = dataSpec;
    }
  }

  /** The server answered with a status outside 2xx. */
  final class InvalidResponseCodeException extends HttpDataSourceException {
    public final int responseCode;
    public final Map<String, List<String>> headerFields;

    public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
      super("Response code: " + responseCode, dataSpec);
      this.responseCode = responseCode;
      this.headerFields = headerFields;
    }
  }

  void setRequestProperty(String name, String value);

  void clearRequestProperty(String name);

  void clearAllRequestProperties();

  Map<String, List<String>> getResponseHeaders();
}
