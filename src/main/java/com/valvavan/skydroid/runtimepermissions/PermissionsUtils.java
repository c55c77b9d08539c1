/*
 * Static helpers for the permission UI. They compose an explanation message from a map of
 * permission names to explanation texts, show it in a two-button dialog, check the storage grants
 * and look up the built-in explanation strings. buildExplanationText feeds both the rationale
 * dialog and the background notification. It joins each permission's system label with its
 * explanation, then puts the list and the app name into one string template.
 */
package com.valvavan.skydroid.runtimepermissions;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.util.UpLog;

import java.util.Map;
import java.util.Set;

public final class PermissionsUtils {

    private static final String TAG = PermissionsUtils.class.getSimpleName();

    private PermissionsUtils() {

    }

    /**
     * Map keys are permission names and values are the explanations shown after each label. The
     * dialog is not cancelable, so it closes only through one of its two buttons.
     */
    public static void showExplanationDialog(Context context, Map<String, String> permissions,
                                             DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {
        UpLog.debug(TAG, "showExplanationDialog");

        String message = buildExplanationText(context, permissions);
        showAlertDialog(context, message, okClickListener, cancelClickListener);
    }

    private static void showAlertDialog(Context context, String permissions,
                                        DialogInterface.OnClickListener okClickListener, DialogInterface.OnClickListener cancelClickListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setMessage(permissions)
                .setCancelable(false)
                .setPositiveButton(R.string.request_permissions, okClickListener)
                .setNegativeButton(R.string.cancel, cancelClickListener);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Entries are joined with a comma and a space, in the map's key order. An empty explanation
     * leaves just the label, and an empty map gives an empty string. For example, one entry
     * mapping READ_EXTERNAL_STORAGE to text X gives the storage label, a space and X.
     */
    private static String buildPermissionList(Context context, Map<String, String> permissions) {
        StringBuilder permissionsList = new StringBuilder();

        Set<String> names = permissions.keySet();
        for (String name : names) {
            if (permissionsList.length() > 0) {
                permissionsList.append(", ");
            }
            String label = permissions.get(name);
            permissionsList.append(PermissionsUtils.getPermissionLabel(context, name));
            if (!TextUtils.isEmpty(label)) {
                permissionsList.append(" ");
                permissionsList.append(label);
            }
        }
        return permissionsList.toString();
    }

    /**
     * Falls back to the unknown-permission string when the system knows no such permission; the
     * exception is only printed.
     */
    private static String getPermissionLabel(Context context, String name) {
        String permissionLabel = context.getString(R.string.request_unknown_permission);

        final PackageManager packageManager = context.getPackageManager();
        try {
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(name, 0);
            permissionLabel = permissionInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return permissionLabel;
    }

    public static String buildExplanationText(Context context, Map<String, String> permissions) {
        String appName = getAppName(context);
        String permissionsList = buildPermissionList(context, permissions);

        return context.getResources().getString(R.string.request_permissions_explanation_text,
                appName, permissionsList);
    }

    private static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * Below Android M, ContextCompat reports a permission declared in the manifest as granted.
     */
    public static boolean hasReadExternalStoragePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasWriteExternalStoragePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
    }

    public static String getPermissionExplanation(Context context, String permission) {
        // Any permission outside the three cases yields an empty string, which buildPermissionList
        // then leaves out after the label. A null name would throw, because a switch on a null
        // String does.
        String permissionExplanation = "";

        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                permissionExplanation = context.getString(R.string.request_permissions_explanation_external_storage_text);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                permissionExplanation = context.getString(R.string.request_permissions_explanation_write_external_storage_text);
                break;
            case Manifest.permission.READ_CONTACTS:
                permissionExplanation = context.getString(R.string.request_permissions_explanation_contact_text);
                break;
        }
        return permissionExplanation;
    }
}
