/*
 * Wraps a native chunk of bytes whose peer is registered with this Chunk. A chunk is created from
 * a byte array or a file and read back as a byte array, a stream or a file copy. A static block
 * registers a reference factory and installs the package's accessor when the class loads. A direct
 * ByteBuffer view is fetched from native code once and cached, and the methods that read content
 * first assert that they are not on the main thread.
 */
package valvavan.chunkstores;

import com.valvavan.core.NumberConverter;
import com.valvavan.core.access.ChunkAccessor;
import com.valvavan.util.NativeObjectRegistry;
import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import valvavan.core.UpRuntimeObject;

/**
 * Represents a set of bytes backed by a native chunk.
 */
public final class Chunk {

  /**
   * Null until getByteBuffer first runs, then holds the cached native-backed view.
   */
  private ByteBuffer buffer;

  /**
   * Registered with this Chunk as owner and created unowned, so release frees the native chunk.
   */
  final UpRuntimeObjectNativePeer peer;

  static {
    // Runs once, when the class is initialized, before any Chunk can be constructed.
    NativeObjectRegistry.getInstance().register(Chunk.class, new ChunkReferenceFactory());
    ChunkAccessor.setInstance(new ChunkNativeAccessor());
  }

  Chunk(long nativeReference) {
    // The peer constructor throws IllegalArgumentException for a 0 reference, so a native create
    // that returns 0 fails here.
    peer = new UpRuntimeObjectNativePeer(nativeReference, this);
  }

  public Chunk(byte[] bytes) {
    this(createChunkFromByteArray(bytes));
  }

  public Chunk(File srcFile) {
    this(createFromFile(srcFile));
  }

  final ByteBuffer getByteBuffer() {
    if (buffer == null) {
      // Fetched from native code on first use and reused on every later call.
      buffer = createByteBufferFromNativeChunk(getNativeReference());
    }

    return buffer;
  }

  public long getSize() {
    return getSize(getNativeReference());
  }

  public byte[] toByteArray() {
    // Content-reading methods call ThreadChecker.assertNotOnMainThread before touching native data.
    ThreadChecker.assertNotOnMainThread();
    return createByteArrayFromNativeChunk(getNativeReference());
  }

  public InputStream openInputStream() {
    ThreadChecker.assertNotOnMainThread();
    return new ChunkInputStream(this);
  }

  public void writeTo(File dstFile) throws IOException {
    ThreadChecker.assertNotOnMainThread();
    if (dstFile == null) {
      throw new IllegalArgumentException("file cannot be null");
    }
    FileOutputStream out = new FileOutputStream(dstFile);
    FileChannel channel = null;
    try {
      channel = out.getChannel();
      // The duplicate has its own position and limit, so clear() resets only the copy: position 0
      // and limit equal to capacity. The whole chunk is then written whatever state the cached
      // buffer is in.
      ByteBuffer data = getByteBuffer().duplicate();
      data.clear();
      channel.write(data);
    } finally {
      if (channel != null) {
        // Closing the FileOutputStream also closes the channel obtained from it.
        out.close();
      }
    }
  }

  private static long createFromFile(File srcFile) {
    if (srcFile == null) {
      throw new IllegalArgumentException("file cannot be null");
    }

    // Missing files are rejected here, before native code is handed the path.
    if (!srcFile.exists()) {
      throw new IllegalArgumentException("File does not exist: " + srcFile);
    }

    // The file length is read in Java and passed to native code together with the absolute path.
    long fileLength = srcFile.length();
    String path = srcFile.getAbsolutePath();
    UpLog.logInfo(" file length: " + fileLength);
    return createChunkFromFile(path, fileLength);
  }

  final static long referenceOf(UpRuntimeObject object) {
    return NumberConverter.getInstance().getNativeReference(object);
  }

  final long getNativeReference() {
    return peer.getNativeReference();
  }

  private static native byte[] createByteArrayFromNativeChunk(long nativeReference);

  private static native ByteBuffer createByteBufferFromNativeChunk(long nativeReference);

  private static native long createChunkFromByteArray(byte[] bytes);

  private static native long getSize(long nativeReference);

  private static native long createChunkFromFile(String path, long filesize);
}
