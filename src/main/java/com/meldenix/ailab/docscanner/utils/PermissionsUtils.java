/*
 * Checks, requests and reads back the camera permission. checkSelfPermission looks first,
 * requestPermissions sends the request under REQUEST_CODE, and checkHasAllPermission reads the
 * answer that comes back in onRequestPermissionsResult.
 */
package com.meldenix.ailab.docscanner.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * The scanner activities act on this request code in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE = 1;

    /**
     * Returns false at the first permission not granted; an empty array gives true, unlike an
     * empty result in checkHasAllPermission.
     */
    public static boolean checkSelfPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult, tagged with
     * REQUEST_CODE, 1.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * An empty result (the request was interrupted) counts as refused.
     */
    public static boolean checkHasAllPermission(String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
