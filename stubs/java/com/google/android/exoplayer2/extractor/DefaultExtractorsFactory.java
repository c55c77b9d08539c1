// Stand-in for ExoPlayer's DefaultExtractorsFactory (not served on Maven Central). The stand-in reads only the
// duration and frame size of MP4/QuickTime files (their mvhd and tkhd boxes); other data is a stream that none of its
// extractors can read.
package com.google.android.exoplayer2.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;

public final class DefaultExtractorsFactory {

  /**
   * Duration in microseconds from the movie header box, or C.TIME_UNSET when the header gives no time scale. Data
   * without a movie header fails as ExoPlayer fails a stream that none of its extractors recognise.
   */
  public long readDurationUs(byte[] data, int length, Uri uri) throws UnrecognizedInputFormatException {
    int at = find(data, length, "mvhd");
    if (at < 0) {
      throw new UnrecognizedInputFormatException(
          "None of the available extractors (Mp4Extractor) could read the stream.", uri);
    }
    int p = at + 4;
    int version = data[p] & 0xff;
    p += 4 + (version == 1 ? 16 : 8);
    long timescale = readUInt(data, p, 4);
    long duration = readUInt(data, p + 4, version == 1 ? 8 : 4);
    return timescale <= 0 ? C.TIME_UNSET : duration * 1000000L / timescale;
  }

  /** {width, height} from the first track header box with a frame size, or null. */
  public int[] readFrameSize(byte[] data, int length) {
    int from = 0;
    int at;
    while ((at = find(data, length, "tkhd", from)) >= 0) {
      int version = data[at + 4] & 0xff;
      int p = at + 4 + 4 + (version == 1 ? 32 : 20) + 8 + 8 + 36;
      if (p + 8 <= length) {
        int width = (int) (readUInt(data, p, 4) >> 16);
        int height = (int) (readUInt(data, p + 4, 4) >> 16);
        if (width > 0 && height > 0) {
          return new int[] {width, height};
        }
      }
      from = at + 4;
    }
    return null;
  }

  private static int find(byte[] data, int length, String type) {
    return find(data, length, type, 0);
  }

  private static int find(byte[] data, int length, String type, int from) {
    for (int i = Math.max(from, 4); i + 4 <= length; i++) {
      if (data[i] == type.charAt(0) && data[i + 1] == type.charAt(1) && data[i + 2] == type.charAt(2)
          && data[i + 3] == type.charAt(3)) {
        return i;
      }
    }
    return -1;
  }

  private static long readUInt(byte[] data, int p, int bytes) {
    long value = 0;
    for (int i = 0; i < bytes && p + i < data.length; i++) {
      value = (value << 8) | (data[p + i] & 0xff);
    }
    return value;
  }
}
