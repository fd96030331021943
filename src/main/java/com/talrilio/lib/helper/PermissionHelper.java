/*
 * Thin wrappers for checking and requesting Android runtime permissions.
 */
package com.talrilio.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionHelper {

    public static boolean isPermissionGrantedFor(Context context, String permissionId) {
        // Below Android M permissions are granted at install time, so this reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permissionId) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * The outcome arrives later in the activity's onRequestPermissionsResult, tagged with
     * requestCode.
     */
    public static void askPermissionFor(AppCompatActivity activity, String[] permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }
}
