package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.os.Environment;

import com.zenvovel.wifi.analyzer.pro.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exports the aliases to a text file on external storage and imports them back. Each line holds
 * a BSSID, a tab and the alias.
 */
class AliasFileManager {
    static final File FILE = new File(Environment.getExternalStorageDirectory(), "WifiAnalyzer_Aliases.txt");

    interface ProgressListener {
        /**
         * @return false to stop
         */
        boolean onProgress(long total, long complete);
    }

    /**
     * A line of the alias file that is not "BSSID\talias".
     */
    static class AliasFileFormatException extends Exception {
        /** 1-based */
        final int lineNumber;

        AliasFileFormatException(int lineNumber) {
            super("Bad alias line " + lineNumber);
            this.lineNumber = lineNumber;
        }
    }

    /**
     * @throws IOException when external storage is not mounted
     */
    static boolean exists(Context context) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(context.getString(R.string.SDCardUnavailable));
        }
        return FILE.exists();
    }

    /**
     * Writes every alias to FILE, replacing it.
     *
     * @return false when stopped by the listener
     */
    static boolean export(Context context, AliasDatabase database, ProgressListener listener)
            throws IOException {
        exists(context);
        Map<String, String> aliases = database.getAll();
        int complete = 0;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(FILE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> alias : aliases.entrySet()) {
                out.write(alias.getKey() + "\t" + alias.getValue() + "\n");
                if (!listener.onProgress(aliases.size(), ++complete)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the whole file and, when every line is well formed, stores its aliases, replacing
     * those of the same BSSID. Empty lines are skipped.
     *
     * @return true when aliases were imported; false for none, or when stopped by the listener
     */
    static boolean importFile(Context context, AliasDatabase database, ProgressListener listener)
            throws IOException, AliasFileFormatException {
        exists(context);
        Map<String, String> aliases = new LinkedHashMap<>();
        long total = Math.max(1, FILE.length());
        long complete = 0;
        int lineNumber = 0;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(FILE), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lineNumber++;
                complete += line.getBytes(StandardCharsets.UTF_8).length + 1;
                if (!line.trim().isEmpty()) {
                    int tab = line.indexOf('\t');
                    if (tab <= 0 || tab == line.length() - 1) {
                        throw new AliasFileFormatException(lineNumber);
                    }
                    aliases.put(line.substring(0, tab), line.substring(tab + 1));
                }
                if (!listener.onProgress(total, Math.min(complete, total))) {
                    return false;
                }
            }
        }
        for (Map.Entry<String, String> alias : aliases.entrySet()) {
            database.setAlias(alias.getKey(), alias.getValue());
        }
        return !aliases.isEmpty();
    }
}
