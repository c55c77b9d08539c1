// Stand-in for ExoPlayer's TransferListener (generic 2.5-era form, not served on Maven Central).
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
  void onTransferStart(S source, DataSpec dataSpec);

  void onBytesTransferred(S source, int bytesTransferred);

  void onTransferEnd(S source);
}
