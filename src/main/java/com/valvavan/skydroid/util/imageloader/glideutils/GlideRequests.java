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

  public GlideRequests(
      Glide glide,
      Lifecycle lifecycle,
      RequestManagerTreeNode treeNode,
      Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  @CheckResult
  public <ResourceType> GlideRequest<ResourceType> a(Class<ResourceType> resourceClass) {
    return new GlideRequest<>(this.a, this, resourceClass, b);
  }

  @Override
  public GlideRequests b(RequestOptions toAdd) {
    return (GlideRequests) super.b(toAdd);
  }

  @Override
  protected void a(@NonNull RequestOptions toAdd) {
    if (toAdd instanceof GlideOptions) {
      super.a(toAdd);
    } else {
      super.a(new GlideOptions().b(toAdd));
    }
  }

  @Override
  public GlideRequests c(RequestOptions toAdd) {
    return (GlideRequests) super.c(toAdd);
  }

  @CheckResult
  @Override
  public GlideRequest<Bitmap> j() {
    return (GlideRequest<Bitmap>) super.j();
  }

  @CheckResult
  @Override
  public GlideRequest<GifDrawable> k() {
    return (GlideRequest<GifDrawable>) super.k();
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> l() {
    return (GlideRequest<Drawable>) super.l();
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>) super.b(bitmap);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.b(drawable);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable String string) {
    return (GlideRequest<Drawable>) super.b(string);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.b(uri);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable File file) {
    return (GlideRequest<Drawable>) super.b(file);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.b(resourceId);
  }

  @CheckResult
  @Deprecated
  @Override
  public GlideRequest<Drawable> b(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.b(url);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.b(model);
  }

  @CheckResult
  @Override
  public GlideRequest<Drawable> b(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.b(model);
  }

  @CheckResult
  @Override
  public GlideRequest<File> m() {
    return (GlideRequest<File>) super.m();
  }

  @CheckResult
  @Override
  public GlideRequest<File> c(@Nullable Object model) {
    return (GlideRequest<File>) super.c(model);
  }

  @CheckResult
  @Override
  public GlideRequest<File> n() {
    return (GlideRequest<File>) super.n();
  }
}
