/*
 * Defines upload progress events. DocumentUploadStartedEvent carries the running upload task and
 * its UploadInfo. DocumentUploadedEvent carries the uploaded UpDocument and its UploadInfo. Both
 * extend UploadEvent, which extends SkydroidEvent.
 */
package com.valvavan.skydroid.upload;

import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import valvavan.document.UpDocument;
import valvavan.tasks.AbstractUploadTask;

/**
 * An event that has to do with upload progress
 */
public class UploadEvent extends SkydroidEvent {
    /**
     * an event object that will be triggered when a document is uploaded
     */
    public static class DocumentUploadedEvent extends UploadEvent {
        /**
         * Set only by the constructor. Either value may be null, because nothing checks them.
         */
        private UploadInfo info;
        private UpDocument document;

        public DocumentUploadedEvent(UpDocument document, UploadInfo info) {
            this.info = info;
            this.document = document;
        }

        public UpDocument getDocument() {
            return document;
        }

        public UploadInfo getInfo() {
            return info;
        }
    }

    /**
     * Upload has started
     */
    public static class DocumentUploadStartedEvent extends UploadEvent {

        private UploadInfo info;
        private AbstractUploadTask task;

        public DocumentUploadStartedEvent(AbstractUploadTask task, UploadInfo info) {
            this.info = info;
            this.task = task;
        }

        /**
         * Asks the task at call time instead of storing a document, so it returns whatever
         * document the task holds when a listener reads it.
         */
        public UpDocument getDocument() {
            return task.getDocument();
        }

        public UploadInfo getInfo() {
            return info;
        }

        public AbstractUploadTask getTask() {
            return task;
        }
    }
}
