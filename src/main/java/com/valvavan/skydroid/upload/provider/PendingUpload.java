package com.valvavan.skydroid.upload.provider;

import com.valvavan.skydroid.events.SkydroidEvent;

/**
 * Event telling that the pending uploads of the upload database changed. Listeners re-read the
 * database; the event carries nothing else.
 */
public class PendingUpload extends SkydroidEvent {
}
