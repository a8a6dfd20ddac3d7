package com.zenvovel.wifi.analyzer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovel.wifi.analyzer.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The view snapshots screen of Wifi Analyzer. */
public class ViewSnapshotsScreen extends ListActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/** The directory where snapshots are saved. */
	public static final File SNAPSHOT_DIR = new File(Environment.getExternalStorageDirectory(), "WifiAnalyzer_Snapshot");
	
	/** The list of file extensions supported. */
	private static final String[] FILE_EXTENSIONS = new String[] { "csv", "png" };
	
	/** List of names of the snapshots that were renamed or deleted. */
	public static final ArrayList<String> renamedNames = new ArrayList<String>();
	
	/** The regular expression {@link Pattern} used to parse exported CSV line. */
	private static final Pattern CSV_LINE_PATTERN = Pattern.compile("^\"(.*)\"\\,(.*?)\\,(.*?)\\,([0-9]+) MHz\\,Channel [0-9]+\\,([\\-]?[0-9]+) dBm$");
	
	/** The extended regular expression {@link Pattern} used to parse exported CSV line. */
	private static final Pattern CSV_LINE_PATTERN_EXT = Pattern.compile("^\"(.*)\"\\,(.*?)\\,(.*?)\\,([0-9]+) MHz\\,Channel [0-9]+\\,([\\-]?[0-9]+) dBm,CenterFreq0 ([0-9]+) MHz\\,CenterFreq1 ([0-9]+) MHz\\,ChannelWidth ([0-9]+(?:\\+[0-9]+)?) MHz$");
	
	/** The file extensions used to filter the snapshots. */
	private String[] filterExtensions;
	
	/** The list of files to display. */
	private File[] snapshotFiles;
	
	/** The {@link SnapshotAdapter}. */
	private SnapshotAdapter adapter;
	
	/** The {@link ProgressBar}. */
	private ProgressBar progressBar;
	
	/** The {@link TextView} that is shown when the list is empty. */
	private TextView emptyView;
	
	/** The rename confirm dialog. */
	private AlertDialog renameDialog;
	
	/** The delete confirm dialog. */
	private AlertDialog deleteDialog;
	
	/** The {@link WifiAnalyzerApp}. */
	private WifiAnalyzerApp app;
	
	/** The {@link Thread} used to get the list of snapshot files. */
	private Thread listingThread;
	
	/** Number of listings started. Only the newest one's result is shown. */
	private int listingCount;
	
	/** The {@link Handler} of this {@link Activity}. */
	private final Handler handler = new Handler(new Handler.Callback() {
		// The handler is built on the thread that creates the activity, so handleMessage runs on
		// the UI thread and may touch views.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				listingThread = null;
				// onPause clears loading, so a listing that finishes while paused is dropped.
				// onResume starts a fresh one. A listing overtaken by a newer reload is dropped too.
				if (!loading || msg.arg1 != listingCount) return true;
				loading = false;
				snapshotFiles = (File[]) msg.obj;
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				// listFiles returns null on an I/O error, and that is shown the same as an empty
				// directory.
				emptyView.setVisibility((snapshotFiles == null || snapshotFiles.length == 0) ? View.VISIBLE : View.GONE);
			}
			return true;
		}
	});
	
	/** Whether the snapshot list is loading. */
	private boolean loading = false;
	
	/**
	 * Writes the scan results as an exported CSV file, using the specified string as file name (without extension).
	 * @param context       the android {@link Context}.
	 * @param snapshotName  the snapshot name to save as, and used to construct the file name (without extension)
	 * @param scanResults   the scan results
	 * @return  the final snapshot name used, may be different from input, because this method
	 *          will ensure not overwriting existing file
	 * @throws IOException  if an error occurred
	 */
	public static String writeSnapshotCsv(final Context context, String snapshotName, final List<WifiAccessPoint> scanResults)
	throws IOException {
		ensureStorage(context);
		File outFile = new File(SNAPSHOT_DIR.getPath()+"/"+snapshotName+".csv");
		// createNewFile returns false when the name is already taken, so a unique name is made
		// instead. createTempFile rejects prefixes shorter than three characters, hence the
		// padding, e.g. "ab" becomes the prefix "ab__".
		if (!outFile.createNewFile()) outFile = File.createTempFile((snapshotName.length() < 3)? (snapshotName+"__") : snapshotName, ".csv", ViewSnapshotsScreen.SNAPSHOT_DIR);
		final FileOutputStream os = new FileOutputStream(outFile);
		final OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
		try {
			for (final WifiAccessPoint s : scanResults) {
				// Width codes 0 to 4 are written as 20, 40, 80, 160 and 80+80 MHz, and any other
				// code is written as 20. parseSnapshotCsv maps these labels back to the same
				// codes, so both places must change together.
				writer.append('"').append(s.getSsid()).append('"').append(',').append(s.getBssid()).append(',').append(s.getCapabilities()).append(',').append(String.valueOf(s.getFrequency())).append(" MHz").append(',').append("Channel ").append(String.valueOf(s.getChannel())).append(',').append(String.valueOf(s.getLevel())).append(" dBm,").append("CenterFreq0 ").append(String.valueOf(s.getCenterFreq0())).append(" MHz,").append("CenterFreq1 ").append(String.valueOf(s.getCenterFreq1())).append(" MHz,").append("ChannelWidth ").append((s.getChannelWidth() == 1) ? "40" : ((s.getChannelWidth() == 2) ? "80" : ((s.getChannelWidth() == 3) ? "160" : ((s.getChannelWidth() == 4) ? "80+80" : "20")))).append(" MHz");

				// CRLF line ends. LineNumberReader.readLine accepts these as well as a bare LF.
				writer.append("\r\n");
			}
		} finally {
			// Closing the writer flushes it and also closes the underlying FileOutputStream.
			writer.close();
		}
		// The returned name may differ from the requested one when the temp-file fallback was
		// used.
		return stripExtension(outFile.getName());
	}

	/**
	 * Strips the file extension from the file name.
	 * @param fileName  the file name to strip
	 * @return the stripped file path
	 */
	public static String stripExtension(final String fileName) {
		final int lastDotIdx = fileName.lastIndexOf('.');
		return (lastDotIdx != -1) ? fileName.substring(0, lastDotIdx) : fileName;
	}
	
	/**
	 * Parses a CSV snapshot file into a {@link List} of {@link WifiAccessPoint}s.
	 * @param context  the android {@link Context}
	 * @param file     the file to parse from
	 * @return  a {@link List} of {@link WifiAccessPoint}s, or null if error
	 */
	private static ArrayList<WifiAccessPoint> parseSnapshotCsv(final Context context, final File file) {
		try {
			final LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				final ArrayList<WifiAccessPoint> results = new ArrayList<WifiAccessPoint>();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					// Lines without the centre frequency and width fields match the base pattern.
					// Lines written by writeSnapshotCsv match only the extended one.
					Matcher matcher = CSV_LINE_PATTERN.matcher(line);
					if (!matcher.matches()) {
						matcher = CSV_LINE_PATTERN_EXT.matcher(line);
						// One unparseable line rejects the whole file. No toast is shown in this
						// case, unlike the IOException path.
						if (!matcher.matches()) return null;
					}
					final WifiAccessPoint.Builder builder = new WifiAccessPoint.Builder()
						.setBssid(matcher.group(2)).setSsid(matcher.group(1))
						.setCapabilities(matcher.group(3)).setFrequency(Integer.valueOf(matcher.group(4))).setLevel(Integer.valueOf(matcher.group(5)));
					// The base pattern has 5 capture groups and the extended one has 8 (the "+nn"
					// part is non-capturing), so this tells which pattern matched.
					if (matcher.groupCount() > 5) {
						builder.setCenterFreq0(Integer.valueOf(matcher.group(6)));
						builder.setCenterFreq1(Integer.valueOf(matcher.group(7)));
						switch(matcher.group(8)) {
							case "20":
								builder.setChannelWidth(0);
								break;
							case "40":
								builder.setChannelWidth(1);
								break;
							case "80":
								builder.setChannelWidth(2);
								break;
							case "160":
								builder.setChannelWidth(3);
								break;
							case "80+80":
								builder.setChannelWidth(4);
								break;
							default:
								// skip entries with an unrecognized channel width
								continue;
						}
					}
					results.add(builder.build());
				}
				return results;
			} finally {
				reader.close();
			}
		} catch(IOException | NumberFormatException e) {
			Toast.makeText(context, "Failed!", Toast.LENGTH_LONG).show();
			return null;
		}
	}
	
	/** Reload the snapshot list. */
	private void reloadSnapshots() {
		try {
			// If storage is unavailable the screen cannot list anything, so it closes after
			// showing the reason.
			ensureStorage(this);
		} catch(IOException e) {
			MainScreen.showExceptionToast(this, e, "");
			finish();
			return;
		}
		
		if (listingThread == null) {
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			loading = true;
			final int listing = ++listingCount;
			final Thread thread = new Thread()
			{
				@Override
				public void run() {
					// Runs off the UI thread. The result is handed back through the handler with
					// what == 0.
					final File[] results = SNAPSHOT_DIR.listFiles(snapshotFilter);
					final Message msg = Message.obtain();
					msg.what = 0;
					msg.arg1 = listing;
					msg.obj = results;
					handler.sendMessage(msg);
				}
			};
			thread.setUncaughtExceptionHandler(new Uncaught(this));
			thread.setName("listing file");
			thread.start();
		} else {
			finish();
		}
	}
	
	/**
	 * Snapshot directory basic storage requirement checks.
	 * @param context  an android {@link Context}
	 * @throws IOException  if requirements are not met
	 */
	public static void ensureStorage(final Context context) throws IOException {
		// External storage must be mounted read-write. The directory is created only when it is
		// missing.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			throw new IOException(context.getString(R.string.SDCardUnavailable));
		if (!SNAPSHOT_DIR.exists() && !SNAPSHOT_DIR.mkdirs())
			throw new IOException(context.getString(R.string.formatCannotCreateDir, SNAPSHOT_DIR.getPath()));
	}
	
	/** Opens the specified snapshot. */
	private void openSnapshot(final File file) {
		// The match ignores case. Every file not ending in .png is treated as CSV.
		if (file.getName().toLowerCase().endsWith(".png")) {   // snapshot is an image
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "image/png");
			try {
				startActivity(intent);
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
			}
		} else { // snapshot is a CSV file
			final ArrayList<WifiAccessPoint> results = parseSnapshotCsv(this, file);
			// On a parse failure no result is set, so the caller receives the default cancelled
			// result.
			if (results != null) {
				final Intent intent = new Intent();
				intent.putExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SNAPSHOT_NAME", stripExtension(file.getName()));
				intent.putParcelableArrayListExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.SCAN_RESULTS", results);
				setResult(RESULT_OK, intent);
			}
		}
		// The screen closes in every case, even when no viewer could be started.
		finish();
	}
	
	/** Sends the snapshot. */
	private void sendSnapshot(final File file) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.formatSendExportTile, file.getName()));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+file.getPath()));
		try {
			startActivity(Intent.createChooser(intent, getString(R.string.labelSendExportChooserTitle)));
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/** Rename the snapshot. */
	private void renameSnapshot(final File file) {
		final View view = View.inflate(this, R.layout.export_dialog, null);
		final EditText input = view.findViewById(R.id.Export_Filename_EditText);
		final String originalFileName = file.getName();
		// Any file not ending in .csv is treated as .png when renamed.
		final String extension = (originalFileName.toLowerCase().endsWith(".csv")) ? ".csv" : ".png";
		final int lastDotIdx = originalFileName.lastIndexOf('.');
		final String baseFileName = originalFileName.substring(0, (lastDotIdx == -1) ? originalFileName.length() : lastDotIdx);
		input.setHint(baseFileName);
		renameDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.formatRename, stripExtension(file.getName())))
		.setView(view)
		.setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				String newBaseFileName = input.getText().toString().trim();
				// An empty name or an unchanged name does nothing, and the dialog just closes.
				if ((newBaseFileName.length() == 0) || newBaseFileName.equals(baseFileName)) return;
				final File newFile = new File(file.getParent()+"/"+newBaseFileName+extension);
				if (newFile.exists()) {
					Toast.makeText(ViewSnapshotsScreen.this, R.string.toastAlreadyExists, Toast.LENGTH_LONG).show();
					// Reopen the dialog so the user can pick another name.
					renameSnapshot(file);
				} else if (!file.renameTo(newFile)) {
					Toast.makeText(ViewSnapshotsScreen.this, R.string.toastRenameFailed, Toast.LENGTH_LONG).show();
					renameSnapshot(file);
				} else {
					reloadSnapshots();
					// renameTo does not change this File object, so this records the old name.
					renamedNames.add(stripExtension(file.getName()));
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		renameDialog.setOwnerActivity(this);
		renameDialog.show();
	}
	
	/** Asks the user to confirm the deletion of the snapshot. */
	private void confirmDeleteSnapshot(final File file) {
		deleteDialog = new AlertDialog.Builder(this)
		.setTitle(ViewSnapshotsScreen.stripExtension(file.getName()))
		.setMessage(R.string.dialogDoYouWantToDelete)
		.setPositiveButton(R.string.buttonDelete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				try {
					if (!file.delete()) Toast.makeText(ViewSnapshotsScreen.this, R.string.toastDeleteFailed, Toast.LENGTH_LONG).show();
					else {
						// The deleted name is recorded the same way a renamed one is.
						renamedNames.add(stripExtension(file.getName())); 
						reloadSnapshots();
					}
				} catch (final SecurityException e) {
					Toast.makeText(ViewSnapshotsScreen.this, getString(R.string.toastDeleteFailedForReason, e.toString()), Toast.LENGTH_LONG).show();
				}
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		deleteDialog.setOwnerActivity(this);
		deleteDialog.show();
	}
	
	/** The {@link FilenameFilter} of the snapshot files. */
	private final FilenameFilter snapshotFilter = new FilenameFilter() {
		@Override
		public boolean accept(final File dir, final String filename) {
			final String filenameLC = filename.toLowerCase();
			// filterExtensions is set in onCreate before any listing starts. Only the file name is
			// lowercased, so entries must be lowercase to match.
			for (String ext : filterExtensions)
				if (filenameLC.endsWith("."+ext)) return true;
			return false;
		}
	};
	
	/*
	** {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		// Only list items supply AdapterContextMenuInfo. Other menus go to the default handling.
		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) return super.onContextItemSelected(item);
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The list may have been reloaded since the menu opened, so a position past the current
		// end is ignored.
		if ((snapshotFiles == null) || (position >= snapshotFiles.length)) return false;
		final File file = snapshotFiles[position];
		// These IDs must match the ones added in onCreateContextMenu.
		switch (item.getItemId()) {
			case 2:
				openSnapshot(file);
				return true;
			case 3:   // send
				sendSnapshot(file);
				return true;
			case 4:   // rename
				renameSnapshot(file);
				return true;
			case 5:   // delete
				confirmDeleteSnapshot(file);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/*
	** {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (WifiAnalyzerApp) getApplication();
		// requestWindowFeature must be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_snapshots);
		progressBar = findViewById(R.id.ViewSnapshots_ProgressBar);
		emptyView = findViewById(R.id.ViewSnapshots_Empty);
		adapter = new SnapshotAdapter(); 
		setListAdapter(adapter);
		final ListView listView = getListView();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			listView.setBackgroundColor(ContextCompat.getColor(this, R.color.dialogContentBackground));
		listView.setOnItemClickListener(this);

		registerForContextMenu(listView);
		// The extra is optional. Without it, both csv and png files are listed.
		filterExtensions = getIntent().getStringArrayExtra("com.zenvovel.wifi.analyzer.analyzer.Snapshot.extra.FILTER");
		if (filterExtensions == null) filterExtensions = FILE_EXTENSIONS;
	}
	
	/*
	** {@inheritDoc}
	 */
	@Override 
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, 2, 0, R.string.contextMenuView);
		menu.add(Menu.NONE, 3, 0, R.string.contextMenuSend);
		menu.add(Menu.NONE, 4, 0, R.string.contextMenuRename);
		menu.add(Menu.NONE, 5, 0, R.string.contextMenuDelete);
	}
	
	/*
	** {@inheritDoc}
	 */
	@Override
	public void onItemClick(final AdapterView<?> listView, final View view, final int position, final long id) {
		openSnapshot(snapshotFiles[position]);
	}
	
	/*
	** {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		app.onScreenPaused(this);
		// Makes any listing still running be discarded when it finishes (see handler).
		loading = false;
		// Open dialogs are dismissed on pause so they do not outlive the activity window.
		if ((renameDialog != null) && renameDialog.isShowing()) {
			renameDialog.dismiss();
			renameDialog = null;
		}
		if ((deleteDialog != null) && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Request code 1 is the one sent from onResume. A denial, or a cancelled request
				// with empty arrays, closes the screen.
				if (permissions.length == 1 && permissions[0].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					reloadSnapshots();
				} else {
					Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	}

	/*
	** {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		app.onScreenResumed(this);
		// The runtime check applies only from JELLY_BEAN. When permission is requested, listing
		// waits for onRequestPermissionsResult.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
					1);
		} else {
			reloadSnapshots();
		}
	}
	
	/** The {@link Adapter} of the snapshots. */
	private class SnapshotAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (snapshotFiles == null) ? 0 : snapshotFiles.length;
		}

		@Override
		public Object getItem(final int position) {
			// Items are never fetched through the adapter; callers index snapshotFiles directly.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// A recycled view is reused only if its class is exactly LinearLayout. Any other view
			// gets a fresh inflate.
			final View view = ((convertView == null) || !convertView.getClass().equals(LinearLayout.class)) ?
				LayoutInflater.from(ViewSnapshotsScreen.this).inflate(R.layout.view_snapshots_entry, parent, false) : convertView;
			
			final TextView filename = view.findViewById(R.id.SnapshotEntry_FileNameTextView);
			final TextView filetype = view.findViewById(R.id.SnapshotEntry_FileTypeTextView);
			final TextView filetime = view.findViewById(R.id.SnapshotEntry_FileTimeTextView);
			final ImageView image = view.findViewById(R.id.SnapshotEntry_ImageView);
			final File file = snapshotFiles[position];
			filename.setText(stripExtension(file.getName()));
			if(snapshotFiles[position].getName().toLowerCase().endsWith(".csv")) {
				filetype.setText(R.string.labelTypeCsv);
				image.setImageResource(R.drawable.snapshot_entry);
			} else {
				filetype.setText(R.string.labelTypePng);
				image.setImageResource(R.drawable.snapshot_image_entry);
			}
			try {
				// lastModified returns 0 when the time cannot be read, which shows as the epoch
				// date.
				final Date date = new Date(file.lastModified());
				filetime.setText(DateFormat.getDateFormat(getApplicationContext()).format(date));
			} catch (SecurityException e) {
				filetime.setText("N/A");
			}
			return view;
		}
		
	}
}
