/*
 * Sets a TextView from the vendor data that the application returns for a MAC address. The view is
 * hidden when there is no vendor data or no vendor name, shows a bracketed tag for locally
 * administered or multicast addresses, and otherwise shows the vendor name. The Application passed
 * in must be an AnalyzerApp, or the cast throws.
 */
package com.zenvovel.wifi.analyzer.views;

import android.app.Application;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.AnalyzerApp;
import com.zenvovel.wifi.analyzer.OuiDatabase;

public class ApLabelBinder {
    public static void bindApLabel(Application application, String mac, TextView vendorView) {
        AnalyzerApp analyzerApp = (AnalyzerApp)application;
        OuiDatabase.VendorInfo vendorInfo = analyzerApp.getVendor(mac);
        // The view is made visible first because the tag branches only set text, and a reused view
        // may still be hidden from an earlier call.
        vendorView.setVisibility(View.VISIBLE);
        if (vendorInfo == null)
            vendorView.setVisibility(View.GONE);
        else if (!vendorInfo.isUniversal) {
            if (vendorInfo.isUnicast)
                vendorView.setText("<Local Admin>");
            else
                vendorView.setText("<Local Admin, Multicast>");
        } else if (!vendorInfo.isUnicast)
            vendorView.setText("<Multicast>");
        else if (vendorInfo.vendorName == null)
            vendorView.setVisibility(View.GONE);
        else {
            vendorView.setVisibility(View.VISIBLE);
            if (vendorInfo.separatorIndex >= 0) {
                SpannableString spannableString = new SpannableString(vendorInfo.vendorName);
                // Text after the separator is drawn at 0.67 size; with separatorIndex 4 and a
                // 10-character name, characters 5 through 9 shrink.
                spannableString.setSpan(
                        new RelativeSizeSpan(0.67F),
                        vendorInfo.separatorIndex + 1,
                        vendorInfo.vendorName.length(),
                        0);
                vendorView.setText(spannableString);
            } else {
                vendorView.setText(vendorInfo.vendorName);
            }
        }
    }
}
