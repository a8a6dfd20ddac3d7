// Stand-in for the support library's FragmentTransaction under the obfuscated names the code
// calls; hands on to the platform's android.app.FragmentTransaction.
package android.support.a.a;

import android.app.FragmentTransaction;

public final class w {
    private final FragmentTransaction transaction;

    w(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** setCustomAnimations */
    public w a(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    /** replace */
    public w a(int containerViewId, k fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** commit */
    public int a() {
        return transaction.commit();
    }
}
