package fox.core.util.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import fox.ninetales.FXPlatform;

/**
 * Stand-in for the hybrid host's permission helper: grants when the host's context already holds
 * every permission, else declines. It shows no rationale and asks the user nothing.
 */
public class PermissionHelper {

    public static void requestPermissions(String[] permissions, String rationale, PermissionCallback callback) {
        Context context = FXPlatform.getInstance().getContext();
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDeclined(permissions);
                return;
            }
        }
        callback.onPermissionGranted(permissions);
    }
}
