// Stand-in for the support library's Fragment under the obfuscated names the code calls and
// overrides. It hands on to the platform's android.app.DialogFragment, which acts as a plain
// fragment when added to a container (the platform sets showsDialog from the container id).
// Each obfuscated callback is reached from the platform callback of the same meaning.
package android.support.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class k extends android.app.DialogFragment {

    /** getActivity */
    public final l i() {
        return (l) getActivity();
    }

    /** getResources */
    public final Resources j() {
        return getResources();
    }

    /** getContext */
    public final Context h() {
        return getContext();
    }

    /** getFragmentManager */
    public final q k() {
        return new q(getFragmentManager());
    }

    /** isAdded */
    public final boolean o() {
        return isAdded();
    }

    /** getString */
    public final String a(int resId) {
        return getString(resId);
    }

    /** getString */
    public final String a(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    /** registerForContextMenu */
    public void a(View view) {
        registerForContextMenu(view);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** setHasOptionsMenu */
    public void e(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** onCreateView */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** onAttach */
    public void a(Activity activity) {
    }

    /** onPrepareOptionsMenu */
    public void a(Menu menu) {
    }

    /** onOptionsItemSelected */
    public boolean a(MenuItem item) {
        return false;
    }

    /** onContextItemSelected */
    public boolean b(MenuItem item) {
        return false;
    }

    /** onDestroyView */
    public void e() {
    }

    /** onResume */
    public void r() {
    }

    /** onPause */
    public void s() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return b(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        e();
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }

    @Override
    public void onPause() {
        super.onPause();
        s();
    }
}
