package com.valvavan.skydroid.edit;

/**
 * Class that encapsulates various pieces of information associated with an intended edit.
 */
public class EditInfo {

    /**
     * Upload type of the document being edited.
     */
    public static interface UploadType {
        /**
         * Single-bit values, so they can be OR-ed together.
         */
        public final static int UPLOAD_NEW_FILE = 0x01;
        public final static int UPLOAD_NEW_REVISION = 0x02;
        public final static int UPLOAD_METADATA_ONLY = 0x04;

    }

    /**
     * Type of edit being attempted.
     */
    public static interface EditType {
        /**
         * Single-bit values, so they can be OR-ed together.
         */
        public final static int EDIT_CONTENT = 0x01;
        public final static int EDIT_NAME = 0x02;
        public final static int EDIT_TIMESTAMP = 0x04;

    }

    /**
     * Type of editor used to edit the document.
     */
    public static interface EditorType {
        /**
         * Single-bit values, so they can be OR-ed together.
         */
        public final static int EDITOR_INTERNAL = 0x01;
        public final static int EDITOR_EXTERNAL = 0x02;

    }

    private final int uploadFlags;
    private final int editFlags;
    private final int editorFlags;

    /**
     * Package-private; other packages build instances through Builder.
     */
    EditInfo(int uploadFlags, int editFlags, int editorFlags) {
        this.uploadFlags = uploadFlags;
        this.editFlags = editFlags;
        this.editorFlags = editorFlags;
    }

    public boolean hasUploadFlag(int flag) {
        return testFlag(this.uploadFlags, flag);
    }

    public boolean hasEditFlag(int flag) {
        return testFlag(this.editFlags, flag);
    }

    public boolean hasEditorFlag(int flag) {
        return testFlag(this.editorFlags, flag);
    }

    private static boolean testFlag(int flags, int flag) {
        // True when any bit of flag is set in flags. For example, flags 0x03 with flag 0x02 is
        // true, and a combined flag needs only one matching bit.
        return (flags & flag) > 0;
    }

    /**
     * Builder for {@link EditInfo}
     */
    public static class Builder {
        /**
         * Defaults: a new content revision from an external editor.
         */
        private int uploadFlags = UploadType.UPLOAD_NEW_REVISION;
        private int editFlags = EditType.EDIT_CONTENT;
        private int editorFlags = EditorType.EDITOR_EXTERNAL;

        /**
         * @param uploadFlags Flags indicating the intended upload actions
         */
        public Builder setUploadFlags(int uploadFlags) {
            this.uploadFlags = uploadFlags;
            return this;
        }

        /**
         * @param editFlags Flags indicating the edit type
         */
        public Builder setEditFlags(int editFlags) {
            this.editFlags = editFlags;
            return this;
        }

        /**
         * @param editorFlags Flags indicating the editor used for editing the content
         */
        public Builder setEditorFlags(int editorFlags) {
            this.editorFlags = editorFlags;
            return this;
        }

        public EditInfo build() {
            return new EditInfo(uploadFlags, editFlags, editorFlags);
        }
    }
}
