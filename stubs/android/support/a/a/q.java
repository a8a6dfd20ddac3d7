// Stand-in for the support library's FragmentManager under the obfuscated names the code calls;
// hands on to the platform's android.app.FragmentManager.
package android.support.a.a;

import android.app.FragmentManager;

public final class q {
    final FragmentManager manager;

    q(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public w a() {
        return new w(manager.beginTransaction());
    }

    /** executePendingTransactions */
    public boolean b() {
        return manager.executePendingTransactions();
    }
}
