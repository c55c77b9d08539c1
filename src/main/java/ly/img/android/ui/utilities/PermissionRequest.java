package ly.img.android.ui.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.sdk.utils.Trace;
import ly.img.android.ui.activities.ImgLyIntent;

/**
 * This Class handles Android permissions requested through an {@link ImgLyIntent.ResultDelegator}.
 * It maps the result call back to the responsible request method.
 * It also handles the correct behavior for every Android version.
 */
@SuppressWarnings("SameParameterValue")
public class PermissionRequest {


    /**
     * Callback for the result of a permission request.
     */
    public interface Response {
        /**
         * Runs synchronously inside requestPermissions when nothing is missing or the device is
         * below Android 6. Otherwise it runs later from onRequestPermissionsResult.
         */
        void onGranted();

        @SuppressWarnings("EmptyMethod")
        void onDenied();
    }

    public static final String[] BASIC_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] LOCATION_FINE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    public static final String[] LOCATION_COARSE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * requestPermission checks if the app have the specific permission, granted by the user.
     * If it does so it will call {@link Response#onGranted()}.
     * If not it ask the user if the permission can be granted.
     *
     * @param delegator required The calling delegator.
     * @param permission  required The permission to grand.
     * @param response    required The method how to handel the permission result
     */
    public static void requestPermission(@NonNull ImgLyIntent.ResultDelegator delegator, final String permission, @NonNull final Response response) {
        requestPermissions(delegator, new String[]{permission}, response);
    }

    /**
     * requestPermission checks if the app have the specific permissions, granted by the user.
     * If it does so it will call {@link Response#onGranted()}.
     * If not it ask the user if the permissions can be granted.
     *
     * @param delegator required The calling delegator.
     * @param permissions required The permissions to grand.
     * @param response    required The method how to handel the permission result
     */
    public static void requestPermissions(@NonNull ImgLyIntent.ResultDelegator delegator, @NonNull final String[] permissions, @NonNull final Response response) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission are granted at runtime by the user. Since Android 6.
            // In earlier android versions the permission where granted on installation.
            response.onGranted();
        } else {
            // A set, so a permission listed twice is asked for only once.
            final HashSet<String> requestArray = new HashSet<String>();
            Context context = delegator.getContext();

            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    requestArray.add(permission);
                }
            }

            // If every permission is already granted, no dialog is shown and the callback runs
            // before this method returns.
            if (requestArray.size() > 0) {
                // Find a request code that is not pending yet.
                int requestCode = 42167;
                // The first request uses 42167. If that code is still waiting for a result, random
                // codes from 0 to Integer.MAX_VALUE are tried until a free one is found, so two
                // pending requests never share a code.
                while (pendingResponses.containsKey(requestCode)) {
                    requestCode = (int) Math.round(Math.random() * Integer.MAX_VALUE);
                }

                // The wrapper keeps the full permissions array, not just the missing ones sent to
                // the system.
                pendingResponses.put(requestCode, new ResponseWrapper(response, permissions));

                delegator.requestPermissions(requestArray.toArray(new String[requestArray.size()]), requestCode);
            } else {
                response.onGranted();
            }
        }
    }

    /**
     * hasPermissions check if some permissions are currently granted.
     *
     * @param context    required The context is used to check the correct state.
     * @param permissions required The permission to check for.
     * @return <code>true</code> when all permission are granted. <code>false</code> if any permission are missing
     */
    @SuppressWarnings("unused")
    public static boolean hasPermissions(@NonNull Context context, @NonNull String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission are granted at runtime by the user. Since Android 6.
            // In earlier android versions the permission where granted on installation.
            return true;
        }

        // Location permissions are skipped, so a missing location grant alone never makes this
        // return false.
        for (String permission : permissions) {
            // At the moment we do not handle coarse and fine permissions
            if (!permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * This method will map the permission request result call
     * back to its responsible request method {@link #requestPermissions}.
     * Also handles the mapping for fine and coarse permissions. They are handled in one.
     *
     * Hint: This method should be called from the activity it self
     * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}
     * {@link android.support.v4.app.Fragment#onRequestPermissionsResult(int, String[], int[])}
     *
     * @param requestCode  required The request code by Android.
     * @param permissions  required The permissions to grand.
     * @param grantResults required the grantResults from Android.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  String[] permissions,
                                                  @NonNull int[] grantResults) {
        // Removing the entry means each callback fires at most once and frees its request code for
        // reuse.
        ResponseWrapper wrapper = pendingResponses.remove(requestCode);

        Trace.log("permissinons", permissions, grantResults);
        // Codes not issued by requestPermissions, or already answered, are ignored.
        if (wrapper == null) {
            // No wanted response
            return;
        }

        for (int i = 0, permissionsLength = permissions.length; i < permissionsLength; i++) {
            String permission = permissions[i];

            // This writes into the caller's grantResults array, turning every location entry into
            // PERMISSION_GRANTED.
            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Location permissions are treated as granted, so the caller
                // does not need to care about the difference between coarse and fine.
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
        }

        // Every result must be granted for onGranted. An empty result array
        // leads to onDenied.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            wrapper.response.onGranted();
            return;
        }

        wrapper.response.onDenied();
    }

    /**
     * Static and concurrent, so pending requests outlive any single activity and the map can be
     * read and written from several threads.
     */
    private static final Map<Integer, ResponseWrapper> pendingResponses = new ConcurrentHashMap<Integer, ResponseWrapper>();

    private static class ResponseWrapper {
        final Response response;
        final String[] permissions;

        public ResponseWrapper(final Response response, final String permission) {
            this.response = response;
            this.permissions = new String[]{permission};
        }

        public ResponseWrapper(final Response response, final String[] permissions) {
            this.response = response;
            this.permissions = permissions;
        }
    }
}
