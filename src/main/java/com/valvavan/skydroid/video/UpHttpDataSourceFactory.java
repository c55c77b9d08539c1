/*
 * ExoPlayer HTTP data source factory that builds OkHttp-backed sources sharing one client, user
 * agent and transfer listener. Default request properties start with the access token under the
 * auth header, and each new source receives a copy of the current defaults when it is built.
 */
package com.valvavan.skydroid.video;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.OkHttpClient;

public final class UpHttpDataSourceFactory implements HttpDataSource.Factory {
    private final OkHttpClient client;
    private final String authHeaderName = "X-Valvavan-At";
    private final String accessToken;
    private final String userAgent;
    /**
     * Holds the defaults copied into each new source; it starts with the auth header set.
     */
    private final HttpDataSource.RequestProperties requestProperties;
    private final TransferListener<? super OkHttpDataSource> listener;
    /**
     * Overwritten on every build, so it refers only to the most recently created source.
     */
    private OkHttpDataSource dataSource;

    public UpHttpDataSourceFactory(OkHttpClient client, String accessToken, String userAgent, TransferListener<? super DataSource> listener) {
        this.client = client;
        this.accessToken = accessToken;
        this.userAgent = userAgent;
        this.listener = listener;
        this.requestProperties = new HttpDataSource.RequestProperties();
        this.requestProperties.set(authHeaderName, accessToken);
    }

    @Override
    public HttpDataSource createDataSource() {
        return buildDataSource();
    }

    public OkHttpDataSource buildDataSource() {
        dataSource = new OkHttpDataSource(client, userAgent, null, listener);
        // The snapshot is taken at build time, so later changes to the defaults affect only
        // sources built afterwards.
        for (java.util.Map.Entry<String, String> property : requestProperties.getSnapshot().entrySet()) {
            dataSource.setRequestProperty(property.getKey(), property.getValue());
        }
        return dataSource;
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return requestProperties;
    }

    @Override
    public void setDefaultRequestProperty(String name, String value) {
        requestProperties.set(name, value);
    }

    @Override
    public void clearDefaultRequestProperty(String name) {
        requestProperties.remove(name);
    }

    @Override
    public void clearAllDefaultRequestProperties() {
        // This also removes the auth header, so sources built after this call carry no token.
        requestProperties.clear();
    }
}
