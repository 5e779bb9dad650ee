/*
 * Runs permission checks and requests around one static callback. askForPermission stores the
 * callback and asks with request code 1. The host activity must forward its
 * onRequestPermissionsResult here, where all the results are folded into one outcome.
 * checkPermission checks against the App instance's context, not an activity.
 */
package com.norvetro.player.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norvetro.player.App;

public class PermissionsHelper {

    private static final int REQUEST_CODE = 1;
    /**
     * Only the latest request's callback is kept, so a second request made before the first is
     * answered replaces the first callback.
     */
    private static PermissionCallback callback;

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback permissionCallback) {
        callback = permissionCallback;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * Calls back granted only when every permission asked for was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that carry another request code belong to other callers and are ignored.
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        // Starting from false for an empty array treats a cancelled request, which Android reports
        // with no results, as refused. For example, {GRANTED, DENIED} gives true & true & false =
        // false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
