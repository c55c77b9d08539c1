package valvavan.chunkstores;

import com.valvavan.core.access.ChunkAccessor;

/**
 * Gives other packages the native reference of a chunk.
 */
final class ChunkNativeAccessor extends ChunkAccessor {
  @Override
  public long getNativeReference(Chunk chunk) {
    return chunk.getNativeReference();
  }
}
