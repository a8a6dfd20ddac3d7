/*
 * Applies window styling to an activity, each step gated on the running API level so it is skipped
 * where the platform lacks it. One method recolors the action bar, the other hides the system bars
 * in sticky immersive mode.
 */
package com.zenvovel.wifi.analyzer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;

class ActivityTheme {
  @TargetApi(Build.VERSION_CODES.KITKAT)
  static void setActionBarBackground(Activity activity) {
    // Only API 19 and 20 are affected; from API 21 on this method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      ActionBar actionBar;
      // An activity without an action bar returns null here and is left unchanged.
      if ((actionBar = activity.getActionBar()) != null) {
        actionBar.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(
            android.R.color.background_dark
        )));
      }
    }
  }

  // full screen, hidden navigation, sticky immersive mode
  @TargetApi(Build.VERSION_CODES.KITKAT)
  static void setImmersiveUi(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_IMMERSIVE |
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      View view = activity.getWindow().getDecorView();
      view.setSystemUiVisibility(flags);
    }
  }
}
