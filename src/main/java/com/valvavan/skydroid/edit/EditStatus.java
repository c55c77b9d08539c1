/*
 * Lifecycle states of a tracked edit; any state other than AWAITING_EDIT stops file observation.
 */
package com.valvavan.skydroid.edit;

enum EditStatus {
    AWAITING_EDIT,
    EDIT_CANCELLED,
    RECEIVED_EDITED_VERSION,
    UPLOAD_IN_PROGRESS,
    UPLOAD_COMPLETED
}
