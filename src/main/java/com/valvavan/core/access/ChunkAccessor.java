package com.valvavan.core.access;

import valvavan.chunkstores.Chunk;

/**
 * Gives other packages the native reference of a Chunk. The instance is set by Chunk's static
 * initializer.
 */
public abstract class ChunkAccessor {

    private static ChunkAccessor instance;

    public static void setInstance(ChunkAccessor accessor) {
        instance = accessor;
    }

    public static ChunkAccessor getInstance() {
        return instance;
    }

    public abstract long getNativeReference(Chunk chunk);
}
