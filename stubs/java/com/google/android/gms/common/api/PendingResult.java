// Stand-in for com.google.android.gms.common.api.PendingResult (play-services-base): the answer of a
// Play services call, handed to the callback on the main thread as the library does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

  private final R result;

  public PendingResult(R result) {
    this.result = result;
  }

  public void setResultCallback(final ResultCallback<? super R> callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
  }

  public R await() {
    return result;
  }
}
