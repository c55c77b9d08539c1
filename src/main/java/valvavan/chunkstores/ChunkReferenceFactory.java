package valvavan.chunkstores;

import com.valvavan.util.NativeObjectFactory;

/**
 * Wraps a native chunk reference as a Chunk.
 */
final class ChunkReferenceFactory implements NativeObjectFactory<Chunk> {
  @Override
  public Chunk createObjectFromReference(long reference) {
    return new Chunk(reference);
  }

  @Override
  public long getReferenceFromObject(Chunk chunk) {
    return chunk.getNativeReference();
  }
}
