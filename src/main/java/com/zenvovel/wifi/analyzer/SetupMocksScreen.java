/*
 * Lets the user build a list of mock access points, shows it in the list, and returns it to the
 * calling screen as a result. On creation it loads the list saved by an earlier session, asking
 * for read permission first where needed. The add form, item clicks (copy into the form) and long
 * clicks (delete) edit the list. Either return button sets the result extras first, then saves the
 * list to the backup file, which finishes the screen on success. When permission is not yet
 * granted, saving and loading continue in the permission callback, matched by request codes 1 and
 * 2.
 */
package com.zenvovel.wifi.analyzer;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovel.wifi.analyzer.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class SetupMocksScreen extends ListActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
   /**
    * Single backup file in the external storage root, written by saveMocks and read by loadMocks;
    * it holds a count followed by one record per mock in writeMock order.
    */
   private static final File backupFile = new File(Environment.getExternalStorageDirectory(),
           "WifiAnalyzer_Mocks.Backup");
   private EditText bssidEdit;
   private EditText ssidEdit;
   /**
    * Backing list for the adapter and every listener; loadMocks swaps in a new list, and the
    * adapter reads this field on each call, so it sees the swap.
    */
   private ArrayList<WifiAccessPoint> mocks = new ArrayList<>();
   private EditText frequencyEdit;
   private EditText securityEdit;
   private EditText centerFreq0Edit;
   private EditText centerFreq1Edit;
   private EditText channelWidthEdit;
   private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
      // Copies the tapped mock into the form only; the entry is not edited in place, so pressing
      // add afterwards appends a second entry.
      public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
         final WifiAccessPoint mock = mocks.get(position);
         ssidEdit.setText(mock.getSsid());
         bssidEdit.setText(mock.getBssid());
         frequencyEdit.setText(String.valueOf(mock.getFrequency()));
         securityEdit.setText(mock.getCapabilities());
         centerFreq0Edit.setText(String.valueOf(mock.getCenterFreq0()));
         centerFreq1Edit.setText(String.valueOf(mock.getCenterFreq1()));
         channelWidthEdit.setText(String.valueOf(mock.getChannelWidth()));
      }
   };
   private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
         // Returning true consumes the long click, so the short-click listener does not also fire
         // for the removed position.
         mocks.remove(position);
         adapter.notifyDataSetChanged();
         return true;
      }
   };
   private final View.OnClickListener addClickListener = new View.OnClickListener() {
      public void onClick(final View view) {
         // Only an empty BSSID is refused up front; the other text fields may be empty, but each
         // numeric field must parse or nothing is added.
         if (bssidEdit.getText().toString().isEmpty()) {
            Toast.makeText(SetupMocksScreen.this, "BSSID can't be null", Toast.LENGTH_LONG).show();
         } else {
            final WifiAccessPoint.Builder builder = new WifiAccessPoint.Builder();
            builder.setBssid(bssidEdit.getText().toString()).setSsid(ssidEdit.getText().toString());
            // IllegalArgumentException also covers NumberFormatException, so an empty or
            // non-numeric frequency such as "abc" shows a toast and returns before anything is
            // added.
            try {
               builder.setFrequency(Integer.valueOf(frequencyEdit.getText().toString()));
            } catch (IllegalArgumentException e) {
               Toast.makeText(SetupMocksScreen.this, "Frequency: " + e.toString(), Toast.LENGTH_LONG).show();
               return;
            }
            builder.setCapabilities(securityEdit.getText().toString());
            // Only parse failures are caught for the center frequencies; an empty field gives
            // NumberFormatException and aborts the add.
            try {
               builder.setCenterFreq0(Integer.valueOf(centerFreq0Edit.getText().toString()));
            } catch (NumberFormatException e) {
               Toast.makeText(SetupMocksScreen.this, "CenterFreq0: " + e.toString(), Toast.LENGTH_LONG).show();
               return;
            }
            try {
               builder.setCenterFreq1(Integer.valueOf(centerFreq1Edit.getText().toString()));
            } catch (NumberFormatException e) {
               Toast.makeText(SetupMocksScreen.this, "CenterFreq1: " + e.toString(), Toast.LENGTH_LONG).show();
               return;
            }
            try {
               builder.setChannelWidth(Integer.valueOf(channelWidthEdit.getText().toString()));
            } catch (IllegalArgumentException e) {
               Toast.makeText(SetupMocksScreen.this, "ChannelWidth: " + e.toString(), Toast.LENGTH_LONG).show();
               return;
            }
            mocks.add(builder.build());
            adapter.notifyDataSetChanged();
         }
      }
   };
   private final View.OnClickListener mockClickListener = new View.OnClickListener() {
      public void onClick(final View view) {
         // The result is set before saving, so it is in place even if saving waits for the
         // permission dialog or fails; false marks the plain mock button.
         returnResult(false);
         ensureWritePermissionThenSave();
      }
   };
   private final View.OnClickListener wifiMockClickListener = new View.OnClickListener() {
      public void onClick(final View view) {
         // True marks the Wi-Fi mock button; the caller reads it from the WIFI_MOCK extra.
         returnResult(true);
         ensureWritePermissionThenSave();
      }
   };
   private final BaseAdapter adapter = new BaseAdapter() {
      public int getCount() {
         return mocks.size();
      }

      public Object getItem(final int position) {
         return null;
      }

      public long getItemId(final int position) {
         return position;
      }

      // Reuses the recycled row when given one. The second line shows frequency, channel label, a
      // " 5G" suffix only when the band is 2, then centerFreq0+centerFreq1@width and the
      // capabilities; for example frequency 2412 with centers 0 and 0 and width 20 gives "2412
      // MHz(CH <label>, [segments:0+0@20 MHz]) <capabilities>".
      public View getView(final int position, View view, final ViewGroup viewGroup) {
         if (view == null) {
            view = LayoutInflater.from(SetupMocksScreen.this).inflate(android.R.layout.two_line_list_item, viewGroup, false);
         }
         final WifiAccessPoint mock = mocks.get(position);
         final TextView text1 = view.findViewById(android.R.id.text1);
         final TextView text2 = view.findViewById(android.R.id.text2);
         text1.setText(String.format("%s(%s)", mock.getSsid(), mock.getBssid()));
         final ScanChannel scanChannel = mock.getApDetails();
         text2.setText(String.format(Locale.US, "%d MHz(CH %s%s, [segments:%d+%d@%d MHz]) %s",
                 mock.getFrequency(), scanChannel.getChannelLabel(), mock.getBand() == 2 ? " 5G" : "",
                 mock.getCenterFreq0(), mock.getCenterFreq1(), mock.getChannelWidth(), mock.getCapabilities()));
         return view;
      }
   };

   /**
    * Reads one record in the order writeMock wrote it: ssid, bssid, capabilities, then four ints.
    * The ssid goes into a local first because the builder chain sets bssid before it, and the
    * stream must still be read in file order.
    */
   private WifiAccessPoint readMock(final ObjectInputStream inputStream) throws IOException {
      final String ssid = inputStream.readUTF();
      final WifiAccessPoint.Builder builder = new WifiAccessPoint.Builder();
      return builder.setBssid(inputStream.readUTF())
              .setSsid(ssid)
              .setCapabilities(inputStream.readUTF())
              .setFrequency(inputStream.readInt())
              .setCenterFreq0(inputStream.readInt())
              .setCenterFreq1(inputStream.readInt())
              .setChannelWidth(inputStream.readInt())
              .build();
   }

   /**
    * Request code 1 must match case 1 in onRequestPermissionsResult. When a request is made,
    * saving happens later in that callback.
    */
   private void ensureWritePermissionThenSave() {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
      } else {
         saveMocks();
      }
   }

   /**
    * This field order is the file format; readMock must read the same sequence.
    */
   private void writeMock(final WifiAccessPoint accessPoint, final ObjectOutputStream outputStream) throws IOException {
      outputStream.writeUTF(accessPoint.getSsid());
      outputStream.writeUTF(accessPoint.getBssid());
      outputStream.writeUTF(accessPoint.getCapabilities());
      outputStream.writeInt(accessPoint.getFrequency());
      outputStream.writeInt(accessPoint.getCenterFreq0());
      outputStream.writeInt(accessPoint.getCenterFreq1());
      outputStream.writeInt(accessPoint.getChannelWidth());
   }

   /**
    * The count comes first so readMocks knows how many records follow; an empty list writes only a
    * zero count.
    */
   private void writeMocks(final ArrayList<WifiAccessPoint> accessPoints, final ObjectOutputStream outputStream) throws IOException {
      outputStream.writeInt(accessPoints.size());
      for (final WifiAccessPoint accessPoint : accessPoints) {
         writeMock(accessPoint, outputStream);
      }
   }

   /**
    * The boolean tells the caller which of the two buttons was pressed.
    */
   private void returnResult(final boolean returnWifiMocks) {
      final Intent intent = new Intent();
      intent.putExtra("com.zenvovel.wifi.analyzer.analyzer.extra.WIFI_MOCK", returnWifiMocks);
      // The current list goes out as the SCAN_RESULTS extra next to the button flag; both buttons
      // use RESULT_OK.
      intent.putExtra("com.zenvovel.wifi.analyzer.analyzer.extra.SCAN_RESULTS", mocks);
      setResult(RESULT_OK, intent);
   }

   private ArrayList<WifiAccessPoint> readMocks(final ObjectInputStream inputStream) throws IOException {
      final int size = inputStream.readInt();
      final ArrayList<WifiAccessPoint> accessPoints = new ArrayList<>(size);
      // Reads exactly the stored count of records; a file that ends early makes the stream throw
      // an IOException, which loadMocks shows as a toast.
      for (int i = 0; i < size; ++i) {
         accessPoints.add(readMock(inputStream));
      }
      return accessPoints;
   }

   private void saveMocks() {
      try {
         // Passing false truncates any earlier backup instead of appending to it.
         final ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(SetupMocksScreen.backupFile, false));
         try {
            writeMocks(mocks, outputStream);
            // The screen closes only after the whole list is written; on an IOException the toast
            // is shown and the screen stays open, with the result already set.
            finish();
         } finally {
            outputStream.close();
         }
      } catch (IOException e) {
         Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
      }
   }

   private void ensureReadPermissionThenLoad() {
      // READ_EXTERNAL_STORAGE is checked only from API 16 (Jelly Bean) on; earlier versions load
      // directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
      } else {
         loadMocks();
      }
   }

   private void loadMocks() {
      try {
         // A missing backup file, as on first use, is skipped and leaves the list empty.
         final FileInputStream fileStream = new FileInputStream(SetupMocksScreen.backupFile);
         try {
            mocks = readMocks(new ObjectInputStream(fileStream));
         } finally {
            fileStream.close();
         }
      } catch (FileNotFoundException e) {
         // Just pass over
      } catch (IOException e) {
         Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
      }
      // Runs on every path, including the missing-file and error cases, so the list view matches
      // the current field.
      adapter.notifyDataSetChanged();
   }

   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.setup_mocks);
      setListAdapter(adapter);
      ssidEdit = findViewById(R.id.ssid);
      bssidEdit = findViewById(R.id.bssid);
      frequencyEdit = findViewById(R.id.frequency);
      securityEdit = findViewById(R.id.security);
      centerFreq0Edit = findViewById(R.id.centerFreq0);
      centerFreq1Edit = findViewById(R.id.centerFreq1);
      channelWidthEdit = findViewById(R.id.channelWidth);
      findViewById(R.id.add).setOnClickListener(addClickListener);
      getListView().setOnItemLongClickListener(itemLongClickListener);
      getListView().setOnItemClickListener(itemClickListener);
      findViewById(R.id.mock).setOnClickListener(mockClickListener);
      findViewById(R.id.wifi_mock).setOnClickListener(wifiMockClickListener);
      // Loading comes last, after every view and listener is wired.
      ensureReadPermissionThenLoad();
   }

   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // Anything other than exactly one matching, granted permission counts as denied,
            // including the empty arrays given when the request is interrupted.
            if (permissions.length == 1
                    && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               saveMocks();
            } else {
               // A denied write leaves the screen open so the user can press a button again; the
               // result was already set.
               Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
            }
            break;
         }
         case 2: {
            if (permissions.length == 1
                    && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               loadMocks();
            } else {
               Toast.makeText(this, R.string.storage_permission_denied, Toast.LENGTH_LONG).show();
               // A denied read closes the screen, unlike a denied write.
               finish();
            }
            break;
         }
      }
   }
}
