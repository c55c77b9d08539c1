package com.valvavan.skydroid.util.imageloader.glideutils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * The app's Glide module: URLs (server thumbnails) are fetched with the session's OkHttp client
 * through {@link OkHttpUrlLoader}. {@link GlideApp}, {@link GlideRequests}, {@link GlideRequest}
 * and {@link GlideOptions} are the API that goes with it.
 */
@GlideModule
public final class SkydroidGlideModule extends AppGlideModule {

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return false;
  }
}
