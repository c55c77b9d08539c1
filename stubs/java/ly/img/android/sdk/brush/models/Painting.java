package ly.img.android.sdk.brush.models;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * Stand-in for the photo-editor SDK's Painting (the SDK core is not served): the strokes drawn with
 * the brush tool, in order, and the listeners told of changes.
 */
public class Painting {

    public interface Callback {
        void onPaintingChanged(Painting painting);

        void onChunkAdded(Painting painting, PaintChunk chunk);

        void onChunkRemoved(Painting painting, PaintChunk chunk);

        void onPaintingCleared(Painting painting);
    }

    /** The strokes, read under a lock while drawing. */
    public static class PaintingChunkList extends ArrayList<PaintChunk> {
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        public void readLock() {
            lock.readLock().lock();
        }

        public void readUnlock() {
            lock.readLock().unlock();
        }

        void writeLock() {
            lock.writeLock().lock();
        }

        void writeUnlock() {
            lock.writeLock().unlock();
        }
    }

    private final PaintingChunkList chunks = new PaintingChunkList();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    @Nullable
    private PaintChunk current;

    public PaintingChunkList getPaintChunks() {
        return chunks;
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void startPaintChunk(Brush brush) {
        PaintChunk chunk = new PaintChunk(brush);
        chunks.writeLock();
        chunks.add(chunk);
        chunks.writeUnlock();
        current = chunk;
        for (Callback callback : callbacks) {
            callback.onChunkAdded(this, chunk);
        }
    }

    public void addPoint(float[] point) {
        if (current != null) {
            current.addPoint(point);
            for (Callback callback : callbacks) {
                callback.onPaintingChanged(this);
            }
        }
    }

    /** Ends the stroke; returns whether it had points (an empty one is dropped). */
    public boolean finishPaintChunk() {
        PaintChunk chunk = current;
        current = null;
        if (chunk == null) {
            return false;
        }
        chunk.finish();
        if (chunk.size() == 0) {
            chunks.writeLock();
            chunks.remove(chunk);
            chunks.writeUnlock();
            for (Callback callback : callbacks) {
                callback.onChunkRemoved(this, chunk);
            }
            return false;
        }
        return true;
    }

    public void clear() {
        chunks.writeLock();
        chunks.clear();
        chunks.writeUnlock();
        for (Callback callback : callbacks) {
            callback.onPaintingCleared(this);
        }
    }
}
