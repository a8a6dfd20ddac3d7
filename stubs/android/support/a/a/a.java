// Stand-in for the support library's ActivityCompat under the obfuscated names the code calls;
// hands on to the platform's Activity.
package android.support.a.a;

import android.app.Activity;

public final class a {
    private a() {
    }

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
