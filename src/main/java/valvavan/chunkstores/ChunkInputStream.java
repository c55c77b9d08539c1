/*
 * Streams a chunk's bytes from a duplicate of its byte buffer, so reads move only this stream's
 * position and not the chunk's buffer; rewinding makes every new stream start at byte zero.
 */
package valvavan.chunkstores;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a chunk's bytes through its native byte buffer. Each stream keeps its own position.
 */
final class ChunkInputStream extends InputStream {

  private final ByteBuffer buffer;

  ChunkInputStream(Chunk chunk) {
    this.buffer = chunk.getByteBuffer().duplicate();
    this.buffer.rewind();
  }

  @Override
  public int read() {
    // The mask maps a signed byte to 0..255, so -1 is left to mean end of stream.
    return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
  }

  @Override
  public int read(byte[] bytes, int offset, int length) {
    if (length == 0) {
      return 0;
    }
    if (!buffer.hasRemaining()) {
      return -1;
    }
    final int count = Math.min(length, buffer.remaining());
    buffer.get(bytes, offset, count);
    return count;
  }

  @Override
  public int available() {
    return buffer.remaining();
  }
}
