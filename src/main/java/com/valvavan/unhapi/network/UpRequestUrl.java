/*
 * Holds one attempt's full URL, method and header map as built by GenericBuilder.buildUrl. execute
 * reads the URL and headers to build the OkHttp request. Its constructor is package-private and
 * rejects null arguments.
 */
package com.valvavan.unhapi.network;

import com.valvavan.util.Preconditions;

import java.util.Map;

public final class UpRequestUrl {
  private final String fullUrl;
  private final UpRequest.RequestType requestType;
  private final Map<String,String> requestProperties;

  UpRequestUrl(String fullUrl,
               UpRequest.RequestType requestType,
               Map<String,String> requestProperties) {
    Preconditions.checkNotNull(fullUrl, "fullUrl");
    Preconditions.checkNotNull(requestType, "requestType");
    Preconditions.checkNotNull(requestProperties, "requestProperties");
    this.fullUrl = fullUrl;
    this.requestType = requestType;
    // The map is stored as given, so anyone holding it, including callers of getRequestProperties,
    // sees the same instance.
    this.requestProperties = requestProperties;
  }

  public String getMethod() {
    return requestType.getValue();
  }
  public String getFullUrl() {
    return fullUrl;
  }
  public Map<String,String> getRequestProperties() {
    return requestProperties;
  }
}
