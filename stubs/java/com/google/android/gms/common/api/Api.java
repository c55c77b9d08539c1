// Stand-in for com.google.android.gms.common.api.Api (play-services-base, replaced here together with
// the sign-in services, which are not rebuilt): a named API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

  public interface ApiOptions {
    interface HasOptions extends ApiOptions {
    }

    interface NotRequiredOptions extends ApiOptions {
    }

    interface Optional extends HasOptions, NotRequiredOptions {
    }
  }

  private final String name;

  public Api(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
