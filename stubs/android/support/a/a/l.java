// Stand-in for the support library's FragmentActivity under the obfuscated names the code calls.
// The platform Activity already drives its fragments' lifecycle, option and context menus.
package android.support.a.a;

import android.app.Activity;

public class l extends Activity {

    /** getSupportFragmentManager */
    public q e() {
        return new q(getFragmentManager());
    }
}
