/*
 * Hosts the settings screen, binding every preference to the shared preferences file
 * "preference_name", which the static helpers for ad scheduling, ad requests and immersive mode
 * also read. onCreate opens the alias database, trims preferences the running platform cannot use,
 * and normalises the stored ad-hide deadline. Alias management goes from the menu dialog (id 4)
 * through the permission checks and the overwrite confirmations (dialogs 2 and 3) into one
 * AsyncTask at a time, held in progressTask. While running, that task owns progressDialog. Changes
 * the caller must react to are reported as bits in resultFlags, and the result code set is
 * resultFlags + 1.
 */
package com.zenvovel.wifi.analyzer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.common.base.Preconditions;
import com.zenvovel.wifi.analyzer.pro.R;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Receives storage permission answers through onRequestPermissionsResult, using request codes 10
 * for export and 11 for import.
 */
public class Settings extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener
        , android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Added as keywords to every ad request that buildAdRequest builds, ahead of the optional
     * caller keyword.
     */
    private static final String[] wifiSearchTerms = {"Wi-Fi", "WLAN", "hotspot", "wireless router"};

    /**
     * Taken from getApplication() in onCreate. It serves as the Context for file and database work
     * and toasts, and is notified in onPause and onResume.
     */
    private AnalyzerApp app;

    /**
     * Change listeners compare incoming preferences against these references by identity.
     * immersiveModePreference is left null on platforms where that preference is removed, so it
     * never matches there.
     */
    private CheckBoxPreferenceWithView keepScreenOnPreference;
    private CheckBoxPreference hideAdPreference;
    private CheckBoxPreference immersiveModePreference;
    private Preference colorsPreference;
    private Preference mergeDupPreference;
    private Preference autoScanPreference;

    private SharedPreferences sharedPrefs;

    /**
     * Parallel arrays from resources: index i of the values array maps to the label at index i of
     * the entries array.
     */
    private String[] scanIntervalValues;
    private String[] scanIntervalEntries;

    /**
     * Bit set of changes the calling activity should handle: 2 for colors, 4 for merge duplicates,
     * 0x20 for immersive mode.
     */
    private int resultFlags = 0;
    /**
     * errorDialog is null until onCreateDialog(999) first runs. Before then, showError stages the
     * text in errorMessage, which becomes the dialog's initial message.
     */
    private AlertDialog errorDialog;
    private String errorMessage = "";
    /**
     * Only one export or import task and its dialog exist at a time. Starting a new task cancels
     * and waits for the old one, and finishProgress in each task clears both fields.
     */
    private ProgressDialog progressDialog;
    private AsyncTask<Object, Integer, Object> progressTask;
    /**
     * Left null when opening failed in onCreate. Every alias path checks for null before using it.
     */
    private AliasDatabase aliasDb;

    public static int getTransparentRedColor()
    {
        // Alpha 50 of 255 gives red at roughly 20% opacity.
        return Color.argb(50, 255, 0, 0);
    }

    /* Set Ad hide schedule to the amount of days ahead of current time.
     * If schedule is successful, it will return next show ad time in
     * milliseconds since January 1, 1970 00:00:00.0 UTC. */
    public static long scheduleAdHide(SharedPreferences sharedPrefs)
    {
        // 604800000 ms is 7 × 24 × 3600 × 1000. It matches the 7-day upper bound that onCreate
        // uses to discard stored deadlines that lie too far ahead.
        long nextTime = System.currentTimeMillis() + 604800000; // add 7 days to current time
        // apply() writes asynchronously, but the in-memory value is visible at once to canShowAd
        // and to the summary code.
        sharedPrefs.edit().putLong("next_show_ad_time_millisec", nextTime).apply();
        return nextTime;
    }

    /**
     * Builds a Google Mobile Ads request with fixed Wi-Fi related keywords plus an optional extra
     * one. A null keyword is simply skipped.
     */
    public static AdRequest buildAdRequest(Context context, String keyword)
    {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The same file name that onCreate gives the PreferenceManager, so the "test_ad" flag set
        // elsewhere in settings is seen here.
        SharedPreferences prefs = context.getSharedPreferences("preference_name", MODE_PRIVATE);
        // test devices are registered only when test ads are enabled
        if (prefs.getBoolean("test_ad", false))
        {
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            builder.addTestDevice("3104E6B92908B7DD54F86F0D1764C531");
            builder.addTestDevice("D83973CCC21F1628D5291849C65A5592");
            builder.addTestDevice("FD37A9B444C2DF67F0B6C6808B3E1A76");
        }
        for (String term : wifiSearchTerms)
        {
            builder.addKeyword(term);
        }
        if (keyword != null)
            builder.addKeyword(keyword);
        return builder.build();
    }

    /**
     * Linear search of the parallel arrays. For example, if "3000" sits at index 2 of the values,
     * the label at index 2 of the entries is returned. An unknown value yields "", which leaves
     * the summary blank.
     */
    private String getEntryForValue(String value)
    {
        for (int i = 0; i < scanIntervalValues.length; ++i)
        {
            if (scanIntervalValues[i].equals(value))
                return scanIntervalEntries[i];
        }
        return "";
    }

    /**
     * A positive time checks the box and shows the deadline as a date in the user's locale format.
     * Zero or less unchecks it and clears the summary.
     */
    private void updateHideAdSummary(long milliseconds)
    {
        if (milliseconds > 0)
        {
            hideAdPreference.setChecked(true);
            Date date = new Date(milliseconds);
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            hideAdPreference.setSummary(getString(R.string.formatHideAd, dateFormat.format(date)));
        }
        else
        {
            hideAdPreference.setChecked(false);
            hideAdPreference.setSummary(null);
        }
    }

    /**
     * Static so other screens can ask without this activity. The default of 0, or any deadline
     * already reached, allows ads.
     */
    public static boolean canShowAd(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences("preference_name", MODE_PRIVATE);

        long nextTimePoint = sharedPrefs.getLong("next_show_ad_time_millisec", 0);

        // Example: a deadline 1000 ms in the future gives 1000, which is greater than 0, so ads
        // stay hidden. Once the clock reaches the deadline the difference is 0 or less and ads
        // show again.
        return nextTimePoint - System.currentTimeMillis() <= 0;
    }

    /**
     * A count of zero clears the summary instead of showing "0 aliases". Called after creation,
     * after clearing all aliases and after every import.
     */
    private void updateAliasCountSummary()
    {
        if (aliasDb != null) //the alias database is opened in onCreate()
        {
            int count = aliasDb.count();

            Preference pref = findPreference("manage_ap_aliases");
            // Assumes the "manage_ap_aliases" preference exists in the settings XML;
            // findPreference would otherwise return null here.
            pref.setSummary(count == 0 ? null : getString(R.string.formatManageAliasesSummary, count));
        }
    }

    private void updateScanIntervalSummary(String value)
    {
        autoScanPreference.setSummary(getEntryForValue(value));
    }

    /**
     * Static reader of the flag that the immersive-mode checkbox stores; the key defaults to false
     * when the preference was never set.
     */
    public static boolean isImmersiveMode(SharedPreferences sharedPrefs)
    {
        return sharedPrefs.getBoolean("immersive_mode", false);
    }

    /**
     * Runs only after write permission is granted. If an alias file already exists, export waits
     * for dialog 2's confirmation; otherwise it starts at once. An IOException from the existence
     * check goes to the error dialog.
     */
    private void exportAliasesIfAllowed()
    {

        try
        {
            boolean fileExists = AliasFileManager.exists(app);
            //파일이 exist인지 검사하고
            if (fileExists)
                showDialog(2);
                //dialog 2번으로 덮어쓰기를 확인한 뒤 파일을 쓴다.
            else
                startExportTask();

        }
        catch (IOException e)
        {
            showError(e.toString());
        }
    }

    /**
     * Managed dialogs are created once per id and then reused by showDialog. So the first message
     * must be staged before creation, and later messages must be set on the existing dialog.
     */
    private void showError(String message)
    {
        if (errorDialog == null)
            errorMessage = message;
        else  // the dialog has been created
            errorDialog.setMessage(message);
        showDialog(999);
    }

    /**
     * Entry point for "export" in the alias menu. It does nothing if the database failed to open,
     * reports an error when there are no aliases, and otherwise checks WRITE_EXTERNAL_STORAGE,
     * requesting it with code 10 when missing.
     */
    private void checkExportPermission()
    {
        //alias가 없으면 에러를 보여주고, 권한을 얻지 못했을 때는 퍼미션을 요청한다.
        if (aliasDb != null)
        {
            int count = aliasDb.count();
            if (count == 0)
                showError(getString(R.string.noAliasToExport));
            else if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10 /* requestCode */);
            else
                exportAliasesIfAllowed();
        }
    }

    /**
     * Runs once read access is settled. A missing file is reported with its path. An existing file
     * either imports directly into an empty database or asks through dialog 3 before adding to
     * aliases already stored.
     */
    private void importAliasesIfAllowed()
    {
        try
        {
            // if the alias file exists and the database already holds aliases,
            // confirm overwriting with dialog 3
            boolean fileExists = AliasFileManager.exists(app);
            if (fileExists)
            {
                // Callers reach this only after checking aliasDb, so a null here throws
                // IllegalStateException instead of a later NullPointerException.
                Preconditions.checkState(aliasDb != null,
                        "aliasDb is null when importAliasesIfAllowed()");
                int count = aliasDb.count();
                if (count > 0)
                    showDialog(3);
                else
                    startImportTask();
            }
            else
                showError(getString(R.string.noAliasFile, AliasFileManager.FILE.getPath()));
        }
        catch (IOException e)
        {
            showError(e.toString());
        }
    }

    /**
     * Entry point for "import" in the alias menu. Before API 16, READ_EXTERNAL_STORAGE is not
     * checked and import proceeds directly; otherwise the permission is requested with code 11
     * when missing.
     */
    private void checkImportPermission()
    {
        if (aliasDb != null)
        {
            //권한이 부여되었는지 확인하는 루틴임 다음과 같이 한다.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                    android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                importAliasesIfAllowed();
            else
            {
                //권한을 요구한다.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        11 /* requestCode */);
            }
        }
    }

    /**
     * Runs the export off the UI thread. Progress goes into a horizontal dialog as 0 to 100, and
     * the result or the IOException returns to the UI thread as a plain Object.
     */
    private void startExportTask()
    {
        // the alias database may have failed to open in onCreate()
        if (aliasDb == null)
            return;
        // cancel(false) does not interrupt the worker. The old task stops only when its progress
        // listener reports cancellation, and get() blocks this thread until then.
        if (progressTask != null)
        {
            progressTask.cancel(false);
            try
            {
                // wait until current task to terminate (i.e., finish up bg work if any and then terminate)
                progressTask.get();
            }
            catch (InterruptedException | ExecutionException e)
            {
                Log.e(getClass().getSimpleName(),
                        "Trying cancelling progressTask", e);
            }
        }
        // Result type is Object so doInBackground can return either the Boolean from
        // AliasFileManager.export or the caught IOException, which onPostExecute tells apart with
        // instanceof.
        progressTask = new AsyncTask<Object, Integer, Object>()
        {
            // Shared by normal completion and the dialog's cancel button. A cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so the button must clean up itself.
            private void finishProgress()
            {
                //task가 완료되었을 때 다이얼로그를 지워준다.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressTask = null;
            }

            @Override
            protected void onPreExecute()
            {
                // dismiss any open progress dialog and create a new one
                if (progressDialog != null)
                    progressDialog.dismiss();
                // Built here, on the UI thread, immediately before doInBackground starts, so any
                // stale dialog from an earlier task is dismissed first.
                progressDialog = new ProgressDialog(Settings.this);
                progressDialog.setTitle(R.string.settingsExportAliases);
                // Not cancelable by back key or outside touch; the only way out is the explicit
                // cancel button, which also cancels the task.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // setProgressNumberFormat(null) hides the "n/100" label and leaves only the
                // percentage; the method needs API 11.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    progressDialog.setProgressNumberFormat(null);
                progressDialog.setMax(100);
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // progressTask may already be null if finishProgress ran through
                                // onPostExecute; the check avoids cancelling twice.
                                if (progressTask != null)
                                {
                                    progressTask.cancel(false);
                                    finishProgress();
                                }
                            }
                        });
                progressDialog.show();
            }

            // Sets only the first value of each published batch; the dialog ignores the call once
            // finishProgress has cleared it.
            protected void updateProgress(Integer[] percent)
            {
                if (progressDialog != null)
                    progressDialog.setProgress(percent[0]);
            }

            @Override
            protected void onProgressUpdate(Integer... percent)
            {
                updateProgress(percent);
            }

            // IOException is returned instead of thrown because doInBackground cannot throw
            // checked exceptions. The exception object travels to onPostExecute as the result.
            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                {
                    AliasFileManager.ProgressListener listener =
                            new AliasFileManager.ProgressListener()
                            {
                                @Override
                                public boolean onProgress(long total, long complete)
                                {
                                    // Converts bytes or records done into a percentage. For
                                    // example, complete 50 of total 200 gives 0.25 × 100 = 25.
                                    publishProgress(
                                            (int) ((float) complete / total * 100.0f));
                                    // The listener's return value tells AliasFileManager whether
                                    // to continue; it turns false once cancel() has been called on
                                    // this task.
                                    return !isCancelled();
                                }
                            };
                    return AliasFileManager.export(app, aliasDb, listener);
                }
                catch (IOException e)
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result)
            {
                // A false status shows nothing, and only true triggers the toast with the file
                // path. Any other result type besides IOException is ignored.
                if (result instanceof Boolean)
                {
                    boolean status = (Boolean) result;
                    if (status)  // exported to the file
                        Toast.makeText(app, getString(R.string.formatExportedTo,
                                AliasFileManager.FILE.getPath()), Toast.LENGTH_LONG).show();
                }
                else if (result instanceof IOException)
                    showError(result.toString());
                // Runs for every result, so the dialog is always dismissed and progressTask freed
                // for the next request.
                finishProgress();
            }
        };
        progressTask.execute();
    }

    /**
     * Same structure as the export task. It differs in calling AliasFileManager.importFile, also
     * returning AliasFileFormatException, and refreshing the alias count summary when it finishes.
     */
    private void startImportTask()
    {
        if (aliasDb == null) //make sure the database is properly opened in onCreate()
            return;
        if (progressTask != null)
        {
            progressTask.cancel(false);
            try
            {
                // wait until current task to terminate (i.e., finish up bg work if any and then terminate)
                progressTask.get();
            }
            catch (InterruptedException | ExecutionException e)
            {
                Log.e(getClass().getSimpleName(),
                        "Trying cancelling progressTask", e);
            }
        }
        progressTask = new AsyncTask<Object, Integer, Object>()
        {
            private void finishProgress()
            {
                // Refreshed on both completion and cancel, since a partial import may already have
                // added rows to the database.
                updateAliasCountSummary();
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressTask = null;
            }

            @Override
            protected void onPreExecute()
            {
                if (progressDialog != null)
                    progressDialog.dismiss();
                progressDialog = new ProgressDialog(Settings.this);
                progressDialog.setTitle(R.string.settingsImportAliases);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    progressDialog.setProgressNumberFormat(null);
                progressDialog.setMax(100);
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (progressTask != null)
                                {
                                    progressTask.cancel(false);
                                    finishProgress();
                                }
                            }
                        });
                progressDialog.show();
            }

            protected void updateProgress(Integer[] percent)
            {
                if (progressDialog != null)
                    progressDialog.setProgress(percent[0]);
            }

            @Override
            protected void onProgressUpdate(Integer... percent)
            {
                updateProgress(percent);
            }

            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                {
                    AliasFileManager.ProgressListener listener =
                            new AliasFileManager.ProgressListener()
                            {
                                @Override
                                public boolean onProgress(long total, long complete)
                                {
                                    // Same percentage mapping as in the export task: 50 of 200
                                    // gives 25.
                                    publishProgress(
                                            (int) ((float) complete / total * 100.0f));
                                    return !isCancelled();
                                }
                            };
                    //파일로 부터 aliases 가져오기
                    return AliasFileManager.importFile(app, aliasDb, listener);
                }
                catch (IOException | AliasFileManager.AliasFileFormatException e)
                {
                    // Both exception types come back as the result object, so the UI thread can
                    // pick the matching message.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result)
            {
                // A null result skips every message and only runs the cleanup below.
                if (result != null)
                {
                    if (result instanceof Boolean)
                    {
                        boolean status = (Boolean) result;
                        Toast.makeText(Settings.this,
                                status ? R.string.imported : R.string.noAliasToImport,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (result instanceof IOException)
                        showError(result.toString());
                    else if (result instanceof AliasFileManager.AliasFileFormatException)
                    {
                        // The format exception carries the offending line number, which the error
                        // text shows next to the file path.
                        AliasFileManager.AliasFileFormatException e =
                                (AliasFileManager.AliasFileFormatException) result;
                        showError(
                                getString(R.string.formatAliasFileFormatError,
                                        AliasFileManager.FILE.getPath(),
                                        e.lineNumber));
                    }
                }
                finishProgress();
            }
        };
        progressTask.execute();
    }

    /**
     * Sets up preferences, opens the alias database, hides options the platform cannot support,
     * and restores each summary from stored values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the field is ready for anything that runs during
        // setup.
        app = (AnalyzerApp) getApplication();
        super.onCreate(savedInstanceState);

        ActionBarHelper.setHomeUpEnabled(this, true);

        PreferenceManager prefMgr = getPreferenceManager();
        // Must precede addPreferencesFromResource so the inflated preferences read and write
        // "preference_name", the file the static helpers open.
        prefMgr.setSharedPreferencesName("preference_name");

        addPreferencesFromResource(R.xml.settings);

        sharedPrefs = getPreferenceManager().getSharedPreferences();
        try
        {
            // A RuntimeException from construction or open() disables the alias feature in
            // preferences and leaves aliasDb null, which every alias path checks.
            aliasDb = new AliasDatabase(app);
            aliasDb.open();
        }
        catch (RuntimeException e)
        {
            Toast.makeText(app, R.string.toastUnableToOpenDatabaseFile,
                    Toast.LENGTH_LONG).show();
            sharedPrefs.edit().putBoolean("enable_wifi_ap_aliases", false).apply();
            aliasDb = null;
        }

        keepScreenOnPreference = (CheckBoxPreferenceWithView)
                findPreference(getString(R.string.keyKeepScreenOn));
        keepScreenOnPreference.setOnPreferenceChangeListener(this);
        colorsPreference = findPreference(getString(R.string.keyColors));
        mergeDupPreference = findPreference(getString(R.string.keyMergeDup));
        autoScanPreference = findPreference(getString(R.string.keyAutoScanInterval));
        autoScanPreference.setOnPreferenceChangeListener(this);
        // Loaded together so getEntryForValue can map a stored interval value to its label by
        // shared index.
        scanIntervalValues =
                getResources().getStringArray(R.array.settingsAutoScanIntervalEntryValues);
        scanIntervalEntries =
                getResources().getStringArray(R.array.settingsAutoScanIntervalEntries);

        // remove immersive mode setting for platform < 4.4
        immersiveModePreference = (CheckBoxPreference) findPreference("immersive_mode");
        // Immersive mode needs API 19. The preference is removed from its category and its
        // reference cleared so onPreferenceChange never matches it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            PreferenceCategory uiCategory = (PreferenceCategory)
                    findPreference("category_ui");
            uiCategory.removePreference(immersiveModePreference);
            immersiveModePreference = null;
        }
        else
            immersiveModePreference.setOnPreferenceChangeListener(this);

        // remove "use specific channel width" for api level < 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            PreferenceCategory channelCategory = (PreferenceCategory)
                    findPreference("channel_settings");
            channelCategory.removePreference(findPreference("use_channel_width"));
        }

        hideAdPreference = (CheckBoxPreference)
                findPreference(getString(R.string.keyHideAd));
        // When the app reports itself not enabled, the whole hide-ad category is removed. The
        // hideAdPreference reference is still kept and updated below.
        if (!app.isEnabled())
        {
            PreferenceScreen prefScreen = getPreferenceScreen();
            prefScreen.removePreference(findPreference("hide_ad_category"));
        }
        // If current time point greater than saved next time point to show
        // ads, then reset "hide ads" and its summary - do not hide ads anymore.
        long nextTimePoint = sharedPrefs.getLong("next_show_ad_time_millisec", 0);
        // Example: a deadline 3 days ahead gives remain = 259200000, within (0, 604800000], so it
        // is kept. One already passed, or more than 7 days ahead, is reset to 0.
        long remain = nextTimePoint - System.currentTimeMillis();
        if (nextTimePoint < 0
                //> 7 day
                || remain <= 0 || remain > 7 * 86400 * 1000)
        {
            sharedPrefs.edit().putLong("next_show_ad_time_millisec", 0).apply();
            nextTimePoint = 0;
        }
        // Restores the checkbox and date summary from the possibly reset deadline.
        updateHideAdSummary(nextTimePoint);
        hideAdPreference.setOnPreferenceChangeListener(this);

        // Attaches an explicit intent for ColorsConfigScreen, so the default preference click
        // handling opens it after onPreferenceTreeClick records the colors flag.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(getApplicationContext(), ColorsConfigScreen.class);
        Preference colorMapPref = findPreference(getString(R.string.keyColors));
        colorMapPref.setIntent(intent);

        // Runs last because it needs both aliasDb and the inflated preference hierarchy.
        updateAliasCountSummary();
    }

    /**
     * Creates each managed dialog once per id. Ids: 1 confirm clear all, 2 confirm overwriting the
     * export file, 3 confirm importing over existing aliases, 4 alias action menu, 999 error
     * message. Unknown ids return null.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // Clearing reuses the null check because the dialog may outlive a failed database
            // open. The summary is refreshed so the count disappears.
            case 1:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.titleDeleteAllAliases)
                        .setMessage(R.string.dialogDeleteAllAliases)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        if (aliasDb != null)
                                        {
                                            aliasDb.clearAll();
                                            updateAliasCountSummary();
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                break;

            // The message is formatted once at creation with the fixed file path. Confirming
            // starts the export that exportAliasesIfAllowed held back.
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.titleOverwrite)
                        .setMessage(getString(R.string.formatOverwriteAliasFile,
                                AliasFileManager.FILE.getPath()))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        startExportTask();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                break;
            // Shown only when the file exists and the database already holds aliases; confirming
            // starts the import.
            case 3:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.titleOverwrite)
                        .setMessage(R.string.overwriteAliases)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        startImportTask();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null)
                        .create();
                break;
            // Item order must match the index switch below: 0 clear, 1 export, 2 import.
            case 4:
                dialog = new AlertDialog.Builder(this)
                        .setItems(new String[]{
                                getString(R.string.settingsClearAliases),
                                getString(R.string.settingsExportAliases),
                                getString(R.string.settingsImportAliases)},
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int index)
                                    {
                                        switch (index)
                                        {
                                            case 0:
                                                showDialog(1);
                                                break;
                                            case 1:
                                                checkExportPermission();
                                                break;
                                            case 2:
                                                checkImportPermission();
                                                break;
                                        }
                                    }
                                })
                        .create();
                break;
            // Also stored in errorDialog so showError can replace the message on later calls; the
            // initial text comes from errorMessage.
            case 999:
                dialog = errorDialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error)
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                break;
        }
        return dialog;
    }

    /**
     * The pending task is cancelled and awaited before closing the database, so the worker never
     * uses a closed aliasDb.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unlike the start methods, CancellationException is caught here, since get() on a task
        // just cancelled throws it.
        if (progressTask != null)
        {
            progressTask.cancel(false);
            try
            {
                // get() on the task just cancelled throws CancellationException at once
                progressTask.get();
            }
            catch (InterruptedException | ExecutionException | CancellationException e)
            {
                Log.e(getClass().getSimpleName(),
                        "Trying cancelling progressTask", e);
            }
        }
        if (aliasDb != null)
            aliasDb.close();
    }

    /**
     * The home button returns to MainScreen. FLAG_ACTIVITY_CLEAR_TOP drops activities above an
     * existing MainScreen instead of stacking a new one. Other items return false for default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent intent = new Intent(this, MainScreen.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Paired with onScreenResumed in onResume so the application object sees this screen's
        // visibility changes.
        app.onScreenPaused(this);
    }

    /**
     * Always returns true, so each new value is saved. Each branch only applies the side effect
     * the change needs right away.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue)
    {
        if (preference == keepScreenOnPreference)
        {
            // Applies the new keep-screen-on value to the preference's bound view at once, before
            // the stored value is even written.
            keepScreenOnPreference.getBoundView().setKeepScreenOn((Boolean) newValue);
        }
        else if (preference == hideAdPreference)
        {
            long nextTimePoint = 0;
            // Checking sets a deadline 7 days ahead; unchecking stores 0, which canShowAd treats
            // as "show ads".
            if ((Boolean) newValue)
            {
                nextTimePoint = scheduleAdHide(sharedPrefs);
            }
            else
                sharedPrefs.edit().putLong("next_show_ad_time_millisec", 0).apply();
            updateHideAdSummary(nextTimePoint);
        }
        else if (preference == autoScanPreference)
        {
            updateScanIntervalSummary((String) newValue);
        }
        else if (preference == immersiveModePreference)
        {
            // inform the calling activity through the result code and close
            // the Settings screen
            resultFlags |= 0x20;
            // Adding 1 keeps the code away from RESULT_CANCELED (0). Example: 0x20 alone gives 33,
            // and colors plus immersive gives 0x22 + 1 = 35. finish() closes the screen so the
            // caller can apply the mode.
            setResult(resultFlags + 1);
            finish();
        }
        return true;
    }

    /**
     * Records colors (bit 2) and merge-duplicates (bit 4) clicks in the result code, opens the
     * alias menu for "manage_ap_aliases", then defers to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // Aliases are matched by key; colors and merge-duplicates are matched by object identity.
        String key = preference.getKey();
        if (preference == colorsPreference)
        {
            resultFlags |= 2;
            setResult(resultFlags + 1);
        }
        else if (preference == mergeDupPreference)
        {
            resultFlags |= 4;
            setResult(resultFlags + 1);
        }
        else if ("manage_ap_aliases".equals(key))
            showDialog(4);
        // The default handling launches any intent attached to the preference, such as the colors
        // screen.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    //부여 받았으면 실행한다.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes match those passed to requestPermissions: 10 for export, 11 for import. Other
        // codes are ignored.
        switch (requestCode)
        {
            case 10:
                // Requires exactly one result for the expected permission. An interrupted request
                // arrives with empty arrays and falls to the denied branch.
                if (permissions.length == 1 &&
                        permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportAliasesIfAllowed();
                else // permission denied
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                break;
            case 11:
                if (permissions.length == 1 &&
                        permissions[0].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    importAliasesIfAllowed();
                else // permission denied
                    Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshed on every resume. "3000" is used when no interval has been stored yet and
        // becomes the summary label through getEntryForValue.
        String interval = getPreferenceManager().getSharedPreferences().getString(
                getString(R.string.keyAutoScanInterval),
                "3000");
        updateScanIntervalSummary(interval);

        // Called after super.onResume so the activity is fully resumed when the application object
        // is told.
        app.onScreenResumed(this);
    }
}
