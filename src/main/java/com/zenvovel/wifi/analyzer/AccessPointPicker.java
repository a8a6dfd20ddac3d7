package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.zenvovel.wifi.analyzer.pro.R;
import com.zenvovel.wifi.analyzer.views.AppHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccessPointPicker {

    /**
     * Interface that is called when access point was chosen
     */
    public interface OnAccessPointSelectedListener {

        /**
         * Called when access point was chosen
         *
         * @param accessPoint accessPoint that was chosen, or null if none.
         */
        void onAccessPointSelected(WifiAccessPoint accessPoint);
    }

    /**
     * Opens dialog that allows to choose one of access points
     *
     * @param activity   activity
     * @param listener   listener
     * @param aps        access points list
     * @param currentBssid BSSID of the currently selected access point
     * @param title      title
     * @return created alert dialog
     */
    public static Dialog showAccessPointPicker(final Activity activity, final OnAccessPointSelectedListener listener, List<WifiAccessPoint> aps, String currentBssid, String title) {
        // A copy, so sorting by SSID leaves the caller's list untouched. aps must not be null.
        final List<WifiAccessPoint> sorted = new ArrayList<>(aps);
        Collections.sort(sorted, WifiAccessPoint.BY_SSID);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return sorted.size();
            }

            @Override
            public Object getItem(final int position) {
                // Returns the position, not the access point; callers index sorted themselves.
                return position;
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                final CheckedTextView text;
                // Reuses a recycled view only when it is a CheckedTextView; otherwise inflates the
                // platform single-choice row and styles it.
                if (convertView == null || !(convertView instanceof CheckedTextView)) {
                    text = (CheckedTextView) LayoutInflater.from(activity).inflate(android.R.layout.select_dialog_singlechoice, parent, false);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_large));
                    text.setTextColor(ContextCompat.getColor(activity, android.R.color.primary_text_dark));
                    text.setSingleLine();
                    text.setHorizontallyScrolling(true);
                    text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                } else {
                    text = (CheckedTextView) convertView;
                }
                final WifiAccessPoint ap = sorted.get(position);
                // The activity must implement AppHost.HostProvider, or this cast throws
                // ClassCastException.
                final AppHost host = ((AppHost.HostProvider) activity).getHost();
                text.setText(activity.getString(R.string.formatSSID_BSSID, host.formatSsidBssid(ap.getSsid(), ap.getBssid()), ap.getBssid()));
                return text;
            }

        };

        final ListView listView = new ListView(activity);
        listView.setCacheColorHint(Color.TRANSPARENT);
        // The explicit background is applied only below API 9.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            listView.setBackgroundColor(ContextCompat.getColor(activity, R.color.dialogContentBackground));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // Checks the first row whose BSSID equals currentBssid. A null or unknown currentBssid
        // leaves no row checked.
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getBssid().equals(currentBssid)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
        final Dialog dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setView(listView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling reports null, meaning no access point was chosen.
                        if (listener != null) {
                            listener.onAccessPointSelected(null);
                        }
                    }
                })
                .create();
        // Set after create() because the handler needs the dialog to close it. Dismissing, unlike
        // cancelling, does not report null after the pick. With no listener, a tap does not close
        // the dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (listener != null) {
                    listener.onAccessPointSelected(sorted.get(position));
                    dialog.dismiss();
                }
            }
        });
        return dialog;
    }
}
