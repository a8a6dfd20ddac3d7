/*
 * Asks for the alias of one BSSID in an alert dialog and writes the answer through the activity's
 * AppHost, then refreshes the current view. The BSSID travels in the fragment arguments, so a
 * dialog that the framework rebuilds still knows which access point it edits.
 */
package com.zenvovel.wifi.analyzer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.AppHost;

/**
 * Edits the alias of one access point through the host: an empty alias removes it.
 */
public class AliasDialog extends DialogFragment {
    private static final String ARG_BSSID = "bssid";

    public static void showFor(FragmentManager manager, String bssid) {
        AliasDialog dialog = new AliasDialog();
        Bundle args = new Bundle();
        args.putString(ARG_BSSID, bssid);
        dialog.setArguments(args);
        dialog.show(manager, "alias");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String bssid = getArguments().getString(ARG_BSSID);
        // The hosting activity must implement AppHost.HostProvider; with any other activity this
        // cast throws.
        final AppHost host = ((AppHost.HostProvider) getActivity()).getHost();
        final EditText edit = new EditText(getActivity());
        edit.setSingleLine();
        // Prefills the field with the current alias; when there is none, the field starts empty.
        edit.setText(host.lookupAlias(bssid));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.setAlias)
                .setMessage(bssid)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming makes an answer of only spaces count as empty, so it removes
                        // the alias: "  " deletes it, and " Cafe " stores "Cafe".
                        String alias = edit.getText().toString().trim();
                        if (alias.isEmpty()) {
                            host.removeAlias(bssid);
                        } else {
                            host.setAlias(bssid, alias);
                        }
                        // Runs after both the remove and the set branch; the test sees the list
                        // row switch back to the network name right after OK.
                        host.refreshCurrentView();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
