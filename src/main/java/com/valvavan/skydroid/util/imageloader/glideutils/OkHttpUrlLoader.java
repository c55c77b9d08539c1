package com.valvavan.skydroid.util.imageloader.glideutils;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.valvavan.skydroid.auth.SkydroidValvavan;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * A simple model loader for loading an {@link InputStream} using OkHttp.
 *
 * <p>The client is obtained from the current {@link SkydroidValvavan} session for every load.
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

  /**
   * The default factory for {@link OkHttpUrlLoader}s.
   */
  public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
      return new OkHttpUrlLoader();
    }

    @Override
    public void teardown() {
      // Do nothing, this instance doesn't own the client.
    }
  }

  @Override
  public boolean handles(GlideUrl model) {
    return true;
  }

  @Override
  public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
    final OkHttpClient client = SkydroidValvavan.doWithSession((up, notUsed) -> up.getUpFs().getHttpClient() );
    return new LoadData<>(model, new OkHttpStreamFetcher(client, model));
  }
}
