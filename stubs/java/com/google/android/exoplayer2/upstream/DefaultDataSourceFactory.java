// Stand-in for ExoPlayer's DefaultDataSourceFactory (not served on Maven Central).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
  private final Context context;
  private final TransferListener<? super DataSource> listener;
  private final DataSource.Factory baseDataSourceFactory;

  /** baseDataSourceFactory makes the sources for network URIs; local files and content URIs are read directly. */
  public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
      DataSource.Factory baseDataSourceFactory) {
    this.context = context.getApplicationContext();
    this.listener = listener;
    this.baseDataSourceFactory = baseDataSourceFactory;
  }

  @Override
  public DataSource createDataSource() {
    return new DefaultDataSource(context, listener, baseDataSourceFactory.createDataSource());
  }
}
