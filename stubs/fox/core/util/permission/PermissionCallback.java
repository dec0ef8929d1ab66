package fox.core.util.permission;

/**
 * Stand-in for the hybrid host's answer to a permission request.
 */
public interface PermissionCallback {
    void onPermissionGranted(String[] permissions);

    void onPermissionDeclined(String[] permissions);
}
