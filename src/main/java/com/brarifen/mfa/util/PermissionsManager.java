/*
 * Reads the permissions the app's manifest requests, then checks them or asks for them at runtime
 * through the AndroidX compat helpers.
 */
package com.brarifen.mfa.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionsManager {

    /**
     * Request code passed to requestPermissions; the grant results reach the activity's
     * onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 123;

    public static String[] getAllRequiredPermissions(Context context) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which stays null when the manifest asks
            // for none; an empty array is returned then, and also when the lookup fails.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                return packageInfo.requestedPermissions;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // Only the missing permissions are requested. False means a system dialog was started and
        // its answer arrives later; true, including for an empty array, means all were already
        // granted.
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_CODE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Checks if the application has all the required permissions.
     *
     * @param context     The context in which the permission check is being performed.
     * @param permissions The permissions to be checked.
     * @return true if all permissions are granted, false otherwise.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array counts as all granted, and so does an empty array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
