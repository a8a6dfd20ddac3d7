/*
 * Process-wide crash handler: every uncaught throwable ends the process with exit code -1 after
 * one of three paths. A RuntimeException wrapping a SecurityException opens ErrorReportActivity
 * with no message, which then shows an airplane-mode dialog. A Resources.NotFoundException raised
 * from one specific framework frame only records a preference flag. Anything else is formatted by
 * report, logged and passed to ErrorReportActivity, which offers to mail it; the activity tells
 * the two cases apart only by whether the message extra is present.
 */
package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zenvovel.wifi.analyzer.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

class Uncaught implements Thread.UncaughtExceptionHandler {
   private static final String logTag = Uncaught.class.getSimpleName();
   /**
    * Used to start the report activity, open preferences and look up the package; it need not be
    * an Activity, which is why each started intent carries FLAG_ACTIVITY_NEW_TASK.
    */
   private final Context context;

   public Uncaught(final Context context) {
      this.context = context;
   }

   private StringBuilder appendHex(byte[] data, StringBuilder out) {
      for (byte b : data) {
         // Maps a signed byte to 0..255 so the two-digit format never gets a negative value; for
         // example -1 becomes 0x80 | 0x7F = 0xFF and prints "ff", while 10 prints "0a".
         int i = (b < 0) ? 0x80 | 0x7F & b : b;
         out.append(String.format("%02x", i));
      }
      return out;
   }

   /**
    * Only the direct cause is checked: a RuntimeException whose getCause() is a SecurityException
    * matches, but a SecurityException thrown alone or nested two levels deep does not.
    */
   private boolean isCausedBySecurityException(final Throwable tx) {
      if (tx == null || !(tx instanceof RuntimeException)) return false;
      if (tx.getCause() == null) return false;
      if (!(tx.getCause() instanceof SecurityException)) return false;
      return true;
   }

   @Override
   public void uncaughtException(final Thread t, final Throwable tx) {
      if (isCausedBySecurityException(tx)) {
         // No message extra is added, and that absence makes ErrorReportActivity show the
         // airplane-mode dialog instead of the bug report.
         final Intent intent = new Intent(context, ErrorReportActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
         // The process ends here, so no other handler runs for this throwable.
         System.exit(-1);
      } else if (tx instanceof Resources.NotFoundException) {
         // Remember when the crash comes from MIUI's UiUtils.getColor
         boolean miuiErrorDetected = false;
         for (StackTraceElement frame : tx.getStackTrace()) {
            if (frame.getClassName().equals("miui.util.UiUtils") && frame.getMethodName().equals("getColor")) {
               miuiErrorDetected = true;
               break;
            }
         }
         // This branch starts no activity; it only records the miui_res_not_found_bug flag before
         // exiting.
         if (miuiErrorDetected) {
            final SharedPreferences preferences = context.getSharedPreferences("preference_name",Context.MODE_PRIVATE);
            preferences.edit().putBoolean("miui_res_not_found_bug",true).apply();
         }
         System.exit(-1);
      } else {
         // The report text is logged and also carried in the extra, whose presence selects the
         // bug-report dialog.
         final String info = report(tx);
         Log.e(logTag, info);
         final Intent intent = new Intent(context, ErrorReportActivity.class);
         intent.putExtra("com.zenvovel.wifi.analyzer.analyzer.Uncaught.ErrorReportActivity.Extra.ERROR_MESSAGE", info)
                 .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(intent);
         System.exit(-1);
      }
   }

   /**
    * Builds three parts: a device line model|release|fingerprint, an app line
    * versionName(versionCode) followed by the signature digests, then the full stack trace with
    * its causes. If the package lookup or MD5 fails, signatures becomes "N/A" and the version
    * fields keep what was assigned before the failure, "" and 0 if the lookup itself failed.
    */
   String report(final Throwable tx) {
      final String model = Build.MODEL;
      final String version = Build.VERSION.RELEASE;
      final String fingerprint = Build.FINGERPRINT;
      final PackageManager packageManager = context.getPackageManager();
      String appVersionName = "";
      int appVersionCode = 0;
      String signatures;
      try {
         final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
         appVersionName = packageInfo.versionName;
         appVersionCode = packageInfo.versionCode;
         StringBuilder sb = new StringBuilder();
         // One MD5 hex digest per signing certificate, each followed by ';' (none when the package
         // reports no signatures). For example, a 16-byte digest gives 32 hex characters plus ';'.
         for (final Signature signature : packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5 = md.digest(signature.toByteArray());
            appendHex(md5, sb).append(";");
         }
         signatures = sb.toString();
      } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
         signatures = "N/A";
      }
      // The buffer starts at 1024 bytes and grows as needed; closing the PrintStream flushes it
      // before toString, which uses the platform default charset.
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
      final PrintStream printStream = new PrintStream(byteArrayOutputStream);
      printStream.append(String.format(Locale.US, "%s|%s|%s\n", model, version, fingerprint));
      printStream.append(String.format(Locale.US, "%s(%d) %s\n", appVersionName, appVersionCode, signatures));
      tx.printStackTrace(printStream);
      printStream.close();
      return byteArrayOutputStream.toString();
   }

   /**
    * Started by the crash handler in a new task; every dialog it shows finishes the activity when
    * answered or cancelled.
    */
   public static class ErrorReportActivity extends Activity {
      @Override
      public void onCreate(final Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         final String msg = getIntent()
                 .getStringExtra("com.zenvovel.wifi.analyzer.analyzer.Uncaught.ErrorReportActivity.Extra.ERROR_MESSAGE");
         final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
               finish();
            }
         };
         // A present message means a general crash; a missing one means the security-exception
         // path.
         if (msg != null) {
            final BugReportListener listener = new BugReportListener(msg);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.titleOops)
                    .setMessage(getString(R.string.formatErrorOccured, getString(R.string.app_name)))
                    .setOnCancelListener(onCancelListener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setPositiveButton(R.string.buttonReportBug, listener)
                    .show();
         } else {
            createAirplaneModeDialog().show();
         }
      }

      private Dialog createAirplaneModeDialog() {
         final Intent airplaneModeIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
         // Counts activities that can handle the airplane-mode settings intent, so the settings
         // button is only offered when startActivity has a target.
         final int count = getPackageManager()
                 .queryIntentActivities(airplaneModeIntent, PackageManager.MATCH_DEFAULT_ONLY)
                 .size();
         final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                 .setTitle(R.string.titleAirplaneMode)
                 .setMessage(R.string.dialogAirplaneMode)
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                       finish();
                    }
                 })
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                       finish();
                    }
                 });
         if (count > 0) {
            builder.setNegativeButton(R.string.buttonAirplaneModeSettings, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  startActivity(airplaneModeIntent);
                  finish();
               }
            });
         }
         return builder.create();
      }

      private class BugReportListener implements DialogInterface.OnClickListener {
         private final String message;

         BugReportListener(final String message) {
            this.message = message;
         }

         @Override
         public void onClick(final DialogInterface dialog, final int which) {
            // Only the positive button sends mail; the cancel button goes straight to finish with
            // nothing sent.
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  final Intent intent = new Intent(Intent.ACTION_SEND);
                  // Addressed to the app's aboutEmail string with the report as the body; the
                  // message/rfc822 type limits the choice to mail handlers.
                  intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.aboutEmail)})
                          .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.formatBugReport, getString(R.string.app_name)))
                          .putExtra(Intent.EXTRA_TEXT, message)
                          .setType("message/rfc822");
                  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  try {
                     // With no app able to handle the send, the ActivityNotFoundException is shown
                     // as a toast and the activity still finishes.
                     startActivity(intent);
                  } catch (ActivityNotFoundException ex) {
                     Toast.makeText(ErrorReportActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                  }
            }
            finish();
         }
      }
   }

}
