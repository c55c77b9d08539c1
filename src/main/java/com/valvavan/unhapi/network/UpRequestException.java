/*
 * Carries the HTTP status code of a failed request with its message. UpRequest throws it for
 * non-success codes, and getStatusCode returns that code.
 */
package com.valvavan.unhapi.network;

import valvavan.core.UpException;

public class UpRequestException extends UpException {
  private final int statusCode;

  public UpRequestException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public UpRequestException(String message, int statusCode, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public final int getStatusCode() {
    return statusCode;
  }
}
