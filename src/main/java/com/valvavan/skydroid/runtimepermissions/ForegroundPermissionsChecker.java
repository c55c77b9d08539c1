/*
 * Requests one runtime permission at a time through Dexter and reports the outcome to optional
 * granted and rejected listeners. A Builder collects the context and listeners, then either
 * returns a checker or builds one and starts a request at once. When the system asks for a
 * rationale, a dialog that cannot be dismissed explains the permission and then continues or
 * cancels Dexter's request. For read storage, a grant or a declined rationale also resets the
 * background notification state held by BackgroundPermissionChecker.
 */
package com.valvavan.skydroid.runtimepermissions;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.util.Map;

/**
 * This class holds various runtime permission helpers for checking foreground permission flow.
 * The requests are made through the {@code Dexter} library.
 */
public final class ForegroundPermissionsChecker {
    private static final String TAG = ForegroundPermissionsChecker.class.getSimpleName();

    /**
     * Fixed at construction. Either listener may be null, and the notify methods then drop the
     * event.
     */
    private final Context context;
    private final PermissionRejectedListener rejectedListener;
    private final PermissionGrantedListener grantedListener;

    private ForegroundPermissionsChecker(Context context,
                                         @Nullable PermissionGrantedListener grantedListener,
                                         @Nullable PermissionRejectedListener rejectedListener) {
        this.context = context;
        this.grantedListener = grantedListener;
        this.rejectedListener = rejectedListener;
    }

    public void checkContactPermissionInForeground() {
        UpLog.info(TAG, "checkContactPermissionInForeground");
        requestPermission(Manifest.permission.READ_CONTACTS, Optional.<String>absent());
    }

    public void checkWriteStoragePermissionInForeground() {
        UpLog.info(TAG, "checkWriteStoragePermissionInForeground");
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Optional.<String>absent());
    }

    public void checkReadStoragePermissionInForeground() {
        UpLog.info(TAG, "checkReadStoragePermissionInForeground");
        requestReadStoragePermission(Optional.<String>absent());
    }


    /**
     * The given explanation replaces the built-in one in the rationale dialog. It is wrapped with
     * Optional.of, so a null argument throws.
     */
    public void checkReadStoragePermissionInForegroundFor(String explanation) {
        UpLog.info(TAG, "checkReadStoragePermissionInForeground");
        requestReadStoragePermission(Optional.of(explanation));
    }


    private void requestReadStoragePermission(Optional<String> explanation) {
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, explanation);
    }

    private void requestPermission(final String name, final Optional<String> fallbackExplanation) {
        // Dexter runs one request at a time. A call made while one is running returns without
        // calling any listener, so the caller gets no result for it.
        if (Dexter.isRequestOngoing()) {
            UpLog.info(TAG, "already there is ongoing permission checker");
            return;
        }
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                UpLog.info(TAG, "onPermissionGranted");
                // Only read storage is tied to the background notification and its flag, so only
                // that grant clears them.
                if (response.getPermissionName().equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    BackgroundPermissionChecker.clearPermissionNotificationHistory(context);
                }
                notifyPermissionGranted();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                UpLog.info(TAG, "onPermissionDenied, isPermanentlyDenied [" + response.isPermanentlyDenied() + "]");
                // A permanent denial also shows a short toast. In both cases the rejected listener
                // learns whether the denial is permanent.
                if (response.isPermanentlyDenied()) {
                    Toast.makeText(context, R.string.request_permissions_not_granted_explanation, Toast.LENGTH_SHORT).show();
                }
                notifyPermissionRejected(response.isPermanentlyDenied());
            }

            @Override
            public void onPermissionRationaleShouldBeShown(final PermissionRequest request, final PermissionToken token) {
                UpLog.info(TAG, "onPermissionRationaleShouldBeShown");
                // The dialog uses the caller's explanation if one was given, else the built-in
                // text. For example, READ_CONTACTS with no explanation shows the contact text.
                // getPermissionExplanation runs even when an explanation was passed, because or
                // takes a plain value.
                final String requestName = request.getName();
                Map<String, String> permissionExplanation = ImmutableMap.of(requestName, fallbackExplanation
                        .or(PermissionsUtils.getPermissionExplanation(context, requestName)));
                PermissionsUtils.showExplanationDialog(context, permissionExplanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continuing hands control back to Dexter, which shows the system prompt
                        // and later calls the granted or denied callback.
                        token.continuePermissionRequest();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the rationale for read storage resets the outstanding flag, so
                        // a later background check may notify again. Cancelling the token then
                        // ends Dexter's request.
                        if (requestName.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            BackgroundPermissionChecker.clearPermissionNotificationHistory(context);
                        }
                        token.cancelPermissionRequest();
                    }
                });
            }
        }, name);
    }

    private void notifyPermissionGranted() {
        if (grantedListener != null) {
            grantedListener.onPermissionGranted();
        }
    }

    private void notifyPermissionRejected(boolean foreverReject) {
        if (rejectedListener != null) {
            rejectedListener.onPermissionRejected(foreverReject);
        }
    }

    /**
     * Builder helper implementation
     */
    public static class Builder {

        /**
         * Listeners stay null unless set, which means no callback for that outcome.
         */
        private PermissionRejectedListener rejectedListener;
        private PermissionGrantedListener grantedListener;
        private Context context;

        public static Builder of(Context context) {
            return new Builder(context);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setGrantedListener(PermissionGrantedListener grantedListener) {
            this.grantedListener = grantedListener;
            return this;
        }

        public Builder setRejectedListener(PermissionRejectedListener rejectedListener) {
            this.rejectedListener = rejectedListener;
            return this;
        }

        public ForegroundPermissionsChecker build() {
            return new ForegroundPermissionsChecker(context, grantedListener, rejectedListener);
        }

        /**
         * Each buildAndCheck method makes a checker from the builder's current state and starts
         * its request at once. The returned checker holds only the context and listeners, so
         * keeping it is optional.
         */
        public ForegroundPermissionsChecker buildAndCheckContactPermission() {
            ForegroundPermissionsChecker checker = new ForegroundPermissionsChecker(context, grantedListener, rejectedListener);
            checker.checkContactPermissionInForeground();
            return checker;
        }

        public ForegroundPermissionsChecker buildAndCheckReadStoragePermission() {
            ForegroundPermissionsChecker checker = new ForegroundPermissionsChecker(context, grantedListener, rejectedListener);
            checker.checkReadStoragePermissionInForeground();
            return checker;
        }

        public ForegroundPermissionsChecker buildAndCheckReadStoragePermissionFor(String explanation) {
            ForegroundPermissionsChecker checker = new ForegroundPermissionsChecker(context, grantedListener, rejectedListener);
            checker.checkReadStoragePermissionInForegroundFor(explanation);
            return checker;
        }

        public ForegroundPermissionsChecker buildAndCheckWriteStoragePermission() {
            ForegroundPermissionsChecker checker = new ForegroundPermissionsChecker(context, grantedListener, rejectedListener);
            checker.checkWriteStoragePermissionInForeground();
            return checker;
        }
    }

    /**
     * Permission rejected listener.
     * Called when any permission flow is rejected by user.
     */
    public interface PermissionRejectedListener {

        void onPermissionRejected(boolean permanentlyDenied);
    }

    /**
     * Permission granted listener.
     * Called when any permission is granted by user.
     */
    public interface PermissionGrantedListener {

        void onPermissionGranted();
    }
}
