package valvavan.hapi.uploader;

import com.valvavan.core.UpMap;
import com.valvavan.core.UpNumber;
import com.valvavan.hapi.DocumentHandles;
import com.valvavan.hapi.ContextHandles;
import com.valvavan.util.NativeObjectFactory;
import com.valvavan.util.NativeTypeRegistry;
import com.valvavan.util.QueryRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import valvavan.hapi.UpDocument;
import valvavan.hapi.UpTaskContext;
import valvavan.hapi.UpTaskQueueManager;
import valvavan.hapi.queries.MetadataKey;

/**
 * This class represents the file upload task capable of uploading a
 * file of a given path.
 * <p/>
 * Use builder methods to construct <code>UpUploadFileTask</code>
 */
public final class UpUploadFileTask extends AbstractUploadTask {

    static {
        // Registers a factory that maps native references to UpUploadFileTask and back. It runs
        // once, when the class is loaded.
        NativeTypeRegistry.getInstance().registerFactory(UpUploadFileTask.class, new NativeObjectFactory<UpUploadFileTask>() {
            public UpUploadFileTask createObjectFromReference(long handle) {
                return new UpUploadFileTask(handle);
            }

            public long getReferenceFromObject(UpUploadFileTask obj) {
                return obj.getNativeReference();
            }
        });
    }

    /**
     * This method allows to create a file upload task.
     *
     * @param document     the target document (optional).
     * @param path         the path of the file to add.
     * @param length       the size of the file.
     * @param metadata     the metadata map for the document (optional).
     * @param context      an additional options for upload task.
     * @return a new task.
     */
    public static UpUploadFileTask create(UpDocument document, String path, long length, Map<MetadataKey, Object> metadata, UpTaskContext context) {

        // Only the path is required. Null metadata or a null context becomes a zero handle below.
        if (path == null) {
            throw new IllegalArgumentException("filename cannot be null");
        }

        long documentHandle = DocumentHandles.getInstance().getNativeReference(document);

        // Stays null when no metadata is given, so the native call gets a zero handle rather than
        // an empty map.
        UpMap poco = null;

        if (metadata != null) {
            poco = UpMap.create(Object.class);
            for (MetadataKey key : metadata.keySet()) {
                // Each key is stored under its numeric value. Values go in as given, including
                // null, unlike Builder.addMetadata, which drops null values.
                poco.put(UpNumber.fromLong(key.getValue()), metadata.get(key));
            }
        }

        // Zero is passed for both "no metadata" and "no context".
        long handle = createNative(documentHandle, path, length, poco == null ? 0 : poco.getHandle(), context == null ? 0 : ContextHandles.getInstance().getNativeReference(context));
        return new UpUploadFileTask(handle);
    }

    /**
     * Request a builder for an UploadFileTask with the supplied <code>file</code>.
     *
     * @param file The file to upload
     * @return a builder for the task
     */
    public static Builder create(File file, UpTaskContext.UploadContext context) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }

        return new Builder(file, context);
    }

    /**
     * Creates a task with no target document, reading the path and length from the file.
     */
    public static UpUploadFileTask create(File file, Map<MetadataKey, Object> metadata, UpTaskContext context) {
        if (file == null) {
            throw new IllegalArgumentException("file cannot be null");
        }

        // File.length() returns 0 for a file that does not exist, so a missing file is not
        // detected at this point.
        return create(null, file.getAbsolutePath(), file.length(), metadata, context);
    }

    /**
     * Constructs a task for parsing a native pointer.
     *
     * @param handle a handle of a native pointer
     */
    UpUploadFileTask(long handle) {
        super(handle);
    }

    /**
     * @return an {@link valvavan.hapi.UpDocument} that has been created by the upload
     */
    public UpDocument getCreatedDocument() {
        // A zero reference means the native task has no created document yet. This is reported as
        // the task not being queued.
        long createdDocument = getCreatedDocument(getNativeReference());
        if (createdDocument == 0) {
            throw new IllegalStateException("task hasn't been queued yet");
        }
        return QueryRegistry.getInstance().getObjectForReference(createdDocument, UpDocument.class);
    }

    @Override
    protected long registerTaskDelegate(UpTaskQueueManager manager, long handle) {
        return registerDelegate(handle, manager);
    }

    private static native long registerDelegate(long handle, UpTaskQueueManager queueManager);

    private static native long createNative(long document, String path, long length, long metadata, long context);

    private static native long getCreatedDocument(long handle);

    /**
     * Collects optional metadata and an optional target document. The file and upload context are
     * fixed when the builder is created.
     */
    public static class Builder {
        private final File file;
        private final UpTaskContext.UploadContext uploadContext;
        private Map<MetadataKey, Object> extraMetadata;
        private UpDocument existingDocument;

        Builder(File file, UpTaskContext.UploadContext uploadContext) {
            this.file = file;
            this.uploadContext = uploadContext;
        }

        /**
         * Add metadata.
         *
         * @param key   metadata key. Ignored if null
         * @param value value of metadata field. Ignored if null. If value is non-null, the previous
         *              value is replaced
         * @return the upload file builder
         */
        public Builder addMetadata(MetadataKey key, Object value) {
            // Null keys and null values are dropped. A repeated key replaces the earlier value.
            if (key != null && value != null) {
                // The map is created on first use, so a builder without metadata passes null and
                // no native map is built.
                if (extraMetadata == null) {
                    extraMetadata = new HashMap<MetadataKey, Object>();
                }
                extraMetadata.put(key, value);
            }
            return this;
        }

        /**
         * Passing null clears any earlier target, leaving the task with no target document.
         */
        public Builder updateDocument(UpDocument existingDocument) {
            this.existingDocument = existingDocument;
            return this;
        }

        public UpUploadFileTask build() {
            // The absolute path and the current length are read here at build time, not when the
            // builder was created.
            return UpUploadFileTask.create(existingDocument, file.getAbsolutePath(), file.length(), extraMetadata, uploadContext);
        }
    }

}
