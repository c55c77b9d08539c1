package ly.img.android.sdk.brush.models;


/*
 * Stand-in for the photo-editor SDK class Painting (the SDK core is not served).
 * Only the members the present ly.img.android sources and the app call; written from those callers.
 */
public class Painting {
    public interface Callback {
        void onPaintingChanged(Painting painting);

        void onChunkAdded(Painting painting, PaintChunk chunk);

        void onChunkRemoved(Painting painting, PaintChunk chunk);

        void onPaintingCleared(Painting painting);
    }

    public static class PaintingChunkList extends java.util.ArrayList<PaintChunk> {
    }
}
