/*
 * Stand-in for the obfuscated permission helper that PermissionRequester calls (the helper of a
 * runtime-permission code generator, not served by any registry): whether permissions are held,
 * the app's target SDK, and whether a request's results were all granted.
 */
package b.a;

import android.content.Context;
import android.content.pm.PackageManager;

public final class a_2 {

    /** True when every one of the permissions is granted. */
    public static boolean a(Context context, String... permissions) {
        for (String permission : permissions)
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /** The target SDK of the app. */
    public static int a(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** True when there are results and all of them are grants. */
    public static boolean a(int... grantResults) {
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
