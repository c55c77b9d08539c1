// Stand-in for ExoPlayer's ext-okhttp OkHttpDataSource (not served on Maven Central): reads over an OkHttp call
// factory, sends its request properties as headers and fails with InvalidResponseCodeException outside 2xx (a
// redirect is reported, not followed, when the client does not follow redirects).
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpDataSource implements HttpDataSource {
  private final Call.Factory callFactory;
  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener<? super OkHttpDataSource> listener;
  private final RequestProperties requestProperties = new RequestProperties();

  private DataSpec dataSpec;
  private Response response;
  private InputStream responseByteStream;

  public OkHttpDataSource(Call.Factory callFactory, String userAgent, Predicate<String> contentTypePredicate,
      TransferListener<? super OkHttpDataSource> listener) {
    this.callFactory = callFactory;
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    this.dataSpec = dataSpec;
    Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
    for (Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
      builder.header(property.getKey(), property.getValue());
    }
    if (userAgent != null) {
      builder.header("User-Agent", userAgent);
    }
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      builder.header("Range", "bytes=" + dataSpec.position + "-"
          + (dataSpec.length == C.LENGTH_UNSET ? "" : String.valueOf(dataSpec.position + dataSpec.length - 1)));
    }
    try {
      response = callFactory.newCall(builder.build()).execute();
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec);
    }
    int responseCode = response.code();
    // A 200 reply to a ranged request is read from its first byte here, whereas ExoPlayer's
    // OkHttpDataSource skips the requested position itself in that case.
    if (responseCode < 200 || responseCode > 299) {
      Map<String, List<String>> headers = response.headers().toMultimap();
      closeQuietly();
      throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
    }
    String contentType = response.body().contentType() == null ? null : response.body().contentType().toString();
    if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
      closeQuietly();
      throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec);
    }
    responseByteStream = response.body().byteStream();
    if (listener != null) {
      listener.onTransferStart(this, dataSpec);
    }
    // Returns the Content-Length even when dataSpec.length was set, and read() does not stop at
    // that length; ExoPlayer's OkHttpDataSource returns and enforces the requested length.
    long contentLength = response.body().contentLength();
    return contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    int read;
    try {
      read = responseByteStream.read(buffer, offset, readLength);
    } catch (IOException e) {
      throw new HttpDataSourceException(e, dataSpec);
    }
    if (read > 0 && listener != null) {
      listener.onBytesTransferred(this, read);
    }
    return read;
  }

  @Override
  public Uri getUri() {
    return response == null ? null : Uri.parse(response.request().url().toString());
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return response == null ? null : response.headers().toMultimap();
  }

  @Override
  public void setRequestProperty(String name, String value) {
    requestProperties.set(name, value);
  }

  @Override
  public void clearRequestProperty(String name) {
    requestProperties.remove(name);
  }

  @Override
  public void clearAllRequestProperties() {
    requestProperties.clear();
  }

  @Override
  public void close() throws IOException {
    if (response != null) {
      closeQuietly();
      if (listener != null) {
        listener.onTransferEnd(this);
      }
    }
  }

  private void closeQuietly() {
    if (response != null) {
      response.close();
      response = null;
    }
    responseByteStream = null;
  }
}
