/*
 * Computes content hashes of files or chunks and splits a set of hashes into those found and those
 * not found in given views. find packs the hashes, as longs, and the view ids into native object
 * sets and passes them to native code along with the client's reference. It wraps the returned
 * native array in an unowned peer. Element 0 holds the present hashes and element 1 the absent
 * ones; each is turned back into a ContentHash and added to whichever output sets are non-null.
 * The static block registers the service factory.
 */
package valvavan.hapi;

import com.valvavan.core.UpArray;
import com.valvavan.core.UpObjectSet;
import com.valvavan.core.access.ChunkAccessor;
import com.valvavan.util.UpRuntimeObjectNativePeer;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import valvavan.chunkstores.Chunk;

/**
 * Used to ask which content hashes already exist in a set of views and which are absent.
 */
@Deprecated
public final class DedupService extends UpService {

  static {
    registerServiceFactory(DedupService.class, new DedupService$1());
  }

  protected DedupService(Valvavan client) {
    super(client);
  }

  /**
   * Computes the content hash of a file.
   */
  @Deprecated
  public static ContentHash getContentHash(File file) {
    if (file == null) {
      throw new IllegalArgumentException("file cannot be null");
    }
    // Native code reads the file by its absolute path.
    long contentHashObject = getContentHashFromFileNative(file.getAbsolutePath());
    ContentHash contentHash = ContentHash.fromLong(contentHashObject);

    return contentHash;
  }

  private static native long getContentHashFromFileNative(String filePath);

  /**
   * Computes the content hash of a chunk.
   */
  @Deprecated
  public static ContentHash getContentHash(Chunk chunk) {
    if (chunk == null) {
      throw new IllegalArgumentException("chunk cannot be null");
    }
    // Chunk's own getNativeReference is package-private, so the reference is read through the
    // installed ChunkAccessor.
    long chunkRef = ChunkAccessor.getInstance().getNativeReference(chunk);
    long contentHashObject = getContentHashFromChunkNative(chunkRef);
    ContentHash contentHash = ContentHash.fromLong(contentHashObject);

    return contentHash;
  }

  private static native long getContentHashFromChunkNative(long chunk);

  /**
   * @param contentsToFind
   * @param viewIdsToSearch
   * @param outContents3 receives the ContentHashes that are present.
   * @param outContents4 receives the ContentHashes that are absent.
   */
  @Deprecated
  public void find(Set<ContentHash> contentsToFind,
                   Set<UpViewId> viewIdsToSearch,
                   Set<ContentHash> outContents3,
                   Set<ContentHash> outContents4) {
    // An empty set of hashes is allowed, but the views must be non-empty and at least one output
    // set must be given.
    if (contentsToFind == null) {
      throw new IllegalArgumentException("hashesToFind cannot be null");
    }
    if (viewIdsToSearch == null || viewIdsToSearch.isEmpty()) {
      throw new IllegalArgumentException("views cannot be null or empty");
    }
    if (outContents3 == null && outContents4 == null) {
      throw new IllegalArgumentException("Either hashesPresent or " +
                                             "hashesAbsent has to be a valid set");
    }

    // Hashes cross into native code as their long form, and results come back the same way.
    UpObjectSet<Long> contentInput = new UpObjectSet<Long>(Long.class);

    for (ContentHash content : contentsToFind) {
      contentInput.add(content.getAsLong());
    }

    UpObjectSet<UpViewId> viewIdInput = new UpObjectSet<UpViewId>( UpViewId.class);
    viewIdInput.addAll(viewIdsToSearch);

    long resultPeer =
        findExistingContent(getClient().getNativeReference(),
                            contentInput.nativeReference(),
                            viewIdInput.nativeReference());

    // An unowned peer, so release frees the result. A 0 result throws IllegalArgumentException.
    UpRuntimeObjectNativePeer peer = new UpRuntimeObjectNativePeer(resultPeer);
    // The array owns the unowned peer, so release frees the native result.
    UpArray<UpObjectSet<Long>> resultContentHashObjects =
        new UpArray<UpObjectSet<Long>>(peer);

    // Index 0 goes to outContents3, the present hashes, and index 1 to outContents4, the absent
    // ones.
    UpObjectSet<Long> matchedContentOut = resultContentHashObjects.get(0);
    UpObjectSet<Long> unmatchedContentOut = resultContentHashObjects.get(1);

    // A null output set is skipped, so a caller can ask for only one side of the split.
    if (outContents3 != null) {
      Iterator<Long> iter3 = matchedContentOut.iterator();
      while (iter3.hasNext()) {
        ContentHash foundContent = ContentHash.fromLong(iter3.next());
        outContents3.add(foundContent);
      }
    }

    if (outContents4 != null) {
      Iterator<Long> iter4 = unmatchedContentOut.iterator();
      while (iter4.hasNext()) {
        ContentHash foundContent = ContentHash.fromLong(iter4.next());
        outContents4.add(foundContent);
      }
    }
  }

  private static native long findExistingContent(long thiz,
                                                 long contentsToFind,
                                                 long viewIdsToSearch);
}
