// Stand-in for the support library's ContextCompat under the obfuscated names the code calls.
package android.support.a.b;

import android.content.Context;

import android.support.v4.content.ContextCompat;

public final class a {
    private a() {
    }

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /** getColor */
    public static int b(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
