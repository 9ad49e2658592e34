/*
 * Stand-in for PermissionsDispatcher's PermissionUtils, which PermissionRequester calls: whether
 * permissions are held, the app's target SDK, and whether a request's results were all granted.
 * The served 4.x line no longer has getTargetSdkVersion, and the 2.x line is not served.
 */
package permissions.dispatcher;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtils {

    /** True when every one of the permissions is granted. */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions)
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /** The target SDK of the app. */
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** True when there are results and all of them are grants. */
    public static boolean verifyPermissions(int... grantResults) {
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
