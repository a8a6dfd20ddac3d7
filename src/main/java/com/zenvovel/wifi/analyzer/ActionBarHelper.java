package com.zenvovel.wifi.analyzer;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Shows the up arrow in a screen's action bar; the screens handle android.R.id.home.
 */
class ActionBarHelper {
    static void setHomeUpEnabled(Activity activity, boolean enabled) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }
}
