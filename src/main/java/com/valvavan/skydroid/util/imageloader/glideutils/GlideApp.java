package com.valvavan.skydroid.util.imageloader.glideutils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point to Glide with the app's module applied: the same as {@link Glide}, with requests
 * built as {@link GlideRequests}.
 */
public final class GlideApp {

  private GlideApp() {
  }

  @NonNull
  public static Glide get(@NonNull Context context) {
    return Glide.get(context);
  }

  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
