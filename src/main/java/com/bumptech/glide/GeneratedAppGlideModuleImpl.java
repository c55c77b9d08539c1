package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valvavan.skydroid.util.imageloader.glideutils.SkydroidGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide looks up by this name to find the app's module (what Glide's annotation
 * processor writes for an @GlideModule; written here because its generated GlideRequests would
 * clash with the app's own): it applies {@link SkydroidGlideModule} and makes every request
 * manager a GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

  private final SkydroidGlideModule appGlideModule = new SkydroidGlideModule();

  GeneratedAppGlideModuleImpl() {
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @NonNull
  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @NonNull
  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
