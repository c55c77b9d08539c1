// Stand-in for com.google.android.gms.common.api.GoogleApiClient (play-services-base). Google sign-in
// services are not rebuilt: the client connects to the stand-in APIs of Auth (which answer as an
// unavailable service does), reporting onConnected on the main thread once built with enableAutoManage.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private boolean connected;
  private boolean autoManaged;

  private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
    this.context = context;
    this.callbacks = callbacks;
  }

  public Context getContext() {
    return context;
  }

  public void connect() {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!connected) {
        connected = true;
        for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
          c.onConnected(null);
        }
      }
    });
  }

  public void disconnect() {
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * This only clears the flag and leaves the client connected.
   */
  public void stopAutoManage(FragmentActivity activity) {
    autoManaged = false;
  }

  public static final class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean autoManage;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    /**
     * The activity and the failure listener are ignored, so no connection failure is ever reported
     * and the client does not follow the activity's start and stop as the library's does.
     */
    public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
      autoManage = true;
      return this;
    }

    public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
      return this;
    }

    public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
      return this;
    }

    public GoogleApiClient build() {
      GoogleApiClient client = new GoogleApiClient(context, callbacks);
      // An auto-managed client connects by itself, as the library does when its activity starts.
      if (autoManage) {
        client.autoManaged = true;
        client.connect();
      }
      return client;
    }
  }
}
