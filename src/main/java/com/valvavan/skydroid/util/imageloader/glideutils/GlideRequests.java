/*
 * Glide request manager that hands out GlideRequest builders and keeps its stored options as
 * GlideOptions, so callers always get the app's typed builder and option API. Most methods only
 * narrow return types: each override calls the base RequestManager and casts the result. The casts
 * hold because Glide's base type builders create requests through as(), which is overridden here
 * to return GlideRequest. Options reach the manager through setRequestOptions, which wraps plain
 * RequestOptions before storing them.
 */
package com.valvavan.skydroid.util.imageloader.glideutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * Extension of {@link RequestManager} whose builders are {@link GlideRequest}s and whose request
 * options are always {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {

  /**
   * Lifecycle and tree node are passed straight to RequestManager, which uses them to start, pause
   * and clear this manager's requests.
   */
  public GlideRequests(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode,
      Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @CheckResult
  public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
    // Every typed builder (asBitmap, asGif, asDrawable, asFile and the load overloads built on
    // them) starts here, so this is the one place that decides the concrete request class.
    return new GlideRequest<>(this.glide, this, resourceClass, this.context);
  }

  @Override
  public GlideRequests applyDefaultRequestOptions(RequestOptions toAdd) {
    // The base method returns this manager, so the cast only restores the subclass type for
    // chaining.
    return (GlideRequests) super.applyDefaultRequestOptions(toAdd);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toAdd) {
    // Stored defaults must be GlideOptions so that builders can copy them as that type; an
    // instance that already is one is kept as passed.
    if (toAdd instanceof GlideOptions) {
      super.setRequestOptions(toAdd);
    } else {
      // A plain RequestOptions is copied onto a fresh GlideOptions, so the caller's object is not
      // the one stored.
      super.setRequestOptions(new GlideOptions().apply(toAdd));
    }
  }

  @Override
  public GlideRequests setDefaultRequestOptions(RequestOptions toAdd) {
    return (GlideRequests) super.setDefaultRequestOptions(toAdd);
  }

  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // Safe to cast because the base asBitmap builds through the overridden as().
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @CheckResult
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @CheckResult
  @Deprecated
  @Override
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> load(@Nullable Object model) {
    // The catch-all overload for models not matched by a more specific type; it still yields a
    // Drawable request.
    return (GlideRequest<Drawable>) super.load(model);
  }

  @CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    // downloadOnly, download and asFile produce File requests, which fetch the source into Glide's
    // disk cache and return the file rather than a decoded image.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @CheckResult
  @Override
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }
}
