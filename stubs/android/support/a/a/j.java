// Stand-in for the support library's DialogFragment under the obfuscated names the code calls and
// overrides; hands on to the platform's android.app.DialogFragment through k.
package android.support.a.a;

import android.app.Dialog;
import android.os.Bundle;

public class j extends k {

    /** onCreateDialog */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** getArguments */
    public final Bundle g() {
        return getArguments();
    }

    /** setArguments */
    public final void g(Bundle args) {
        setArguments(args);
    }

    /** show */
    public void a(q manager, String tag) {
        show(manager.manager, tag);
    }
}
