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
    private final String url;
    private final HttpDataSource.RequestProperties requestProperties;
    private final TransferListener<? super OkHttpDataSource> listener;
    private OkHttpDataSource dataSource;

    public UpHttpDataSourceFactory(OkHttpClient client, String accessToken, String url, TransferListener<? super DataSource> listener) {
        this.client = client;
        this.accessToken = accessToken;
        this.url = url;
        this.listener = listener;
        this.requestProperties = new HttpDataSource.RequestProperties();
        this.requestProperties.a(authHeaderName, accessToken);
    }

    @Override
    public DataSource a() {
        return buildDataSource();
    }

    @Override
    public HttpDataSource b() {
        return buildDataSource();
    }

    public OkHttpDataSource buildDataSource() {
        dataSource = new OkHttpDataSource(client, url, null, listener);
        dataSource.a(authHeaderName, accessToken);
        return dataSource;
    }

    @Override
    public HttpDataSource.RequestProperties c() {
        return requestProperties;
    }

    @Override
    public void a(String name, String value) {
        dataSource.a(authHeaderName, accessToken);
    }

    @Override
    public void a(String name) {
        dataSource.a(name);
    }

    @Override
    public void d() {
        dataSource.c();
    }
}
