// Stand-in for ExoPlayer's DefaultBandwidthMeter (not served on Maven Central): estimates the bitrate from the
// transfers it is told about.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
  private long bytesTransferred;
  private long transferTimeMs;
  private long transferStartMs;
  private int activeTransfers;

  @Override
  public synchronized long getBitrateEstimate() {
    // A plain average over all busy time, not ExoPlayer's sliding-percentile estimate.
    return transferTimeMs <= 0 ? NO_ESTIMATE : bytesTransferred * 8000 / transferTimeMs;
  }

  @Override
  public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
    if (activeTransfers++ == 0) {
      transferStartMs = SystemClock.elapsedRealtime();
    }
  }

  @Override
  public synchronized void onBytesTransferred(Object source, int bytes) {
    bytesTransferred += bytes;
  }

  @Override
  public synchronized void onTransferEnd(Object source) {
    if (activeTransfers > 0 && --activeTransfers == 0) {
      transferTimeMs += SystemClock.elapsedRealtime() - transferStartMs;
    }
  }
}
