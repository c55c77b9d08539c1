/*
 * Wraps another SSLSocketFactory so that every SSL socket it makes is limited to TLSv1.2 and a
 * fixed cipher list. Each createSocket overload hands its arguments to the delegate, then passes
 * the result through patch, which narrows the protocols and suites in place. The cipher list is
 * picked once, when the class loads, and depends on whether Platform reports Android.
 */
package com.valvavan.unhapi.network;

import com.valvavan.util.Platform;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends SSLSocketFactory {
  /**
   * Filled once by the static methods below, so a change to their lists takes effect only when the
   * class is next loaded.
   */
  private static final String[] TLS_V12_ONLY = GetProtocols();
  private static final String[] CIPHER_LIST = GetCipherList();

  final SSLSocketFactory delegate;

  public Tls12SocketFactory(SSLSocketFactory base) {
    this.delegate = base;
  }

  /**
   * Reports the delegate's suites, not the narrowed CIPHER_LIST that patch applies to each socket.
   */
  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    return patch(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return patch(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException {
    return patch(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return patch(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException {
    return patch(delegate.createSocket(address, port, localAddress, localPort));
  }

  /**
   * A socket that is not an SSLSocket is returned unchanged. If the JSSE provider rejects a
   * protocol or suite, for example with IllegalArgumentException for an unsupported name, the
   * socket is closed before the exception is rethrown, so the caller never gets a half-configured
   * open socket.
   */
  private Socket patch(Socket s) {
    if (s instanceof SSLSocket) {
      SSLSocket socket = (SSLSocket) s;
      try {
        socket.setEnabledProtocols(TLS_V12_ONLY);
        socket.setEnabledCipherSuites(CIPHER_LIST);
      } catch (RuntimeException e) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        throw e;
      }
    }
    return s;
  }

  /**
   * The Android branch and the other branch return different suite lists; the choice rests only on
   * Platform.isAndroid(), and each call returns a new array.
   */
  public static String[] GetCipherList() {
    if (!Platform.isAndroid()) {
      return new String[]{"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"};
    }
    else {
      return new String[]{"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"};
    }
  }

  public static String[] GetProtocols() {
    return new String[]{"TLSv1.2"};
  }
}
