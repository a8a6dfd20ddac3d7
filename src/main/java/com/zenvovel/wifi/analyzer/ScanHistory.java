package com.zenvovel.wifi.analyzer;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Recent history of scan results and their levels.
 */
public class ScanHistory {
    /**
     * Level history is a FIFO of the most recent levels for each result. Missing results are
     * represented by -100dBm.
     */
    private ArrayList<WifiAccessPoint> results = new ArrayList<>();
    /**
     * Parallel to results: index i of both lists is the same network. The lists are kept sorted by
     * BSSID so binarySearch works.
     */
    private ArrayList<int[]> levelHistories = new ArrayList<>();
    private static final String resultsKey =
            ScanHistory.class.getSimpleName() + "-scan_results";
    private static final String levelsKey =
            ScanHistory.class.getSimpleName() + "-levels";

    /**
     * Number of levels history to keep around.
     */
    private static final int HISTORY_LENGTH = 30;

    public List<WifiAccessPoint> getResults() {
        return Collections.unmodifiableList(results);
    }

    /**
     * Shift the history and append a level to it.
     * @param history Level history to append to.
     * @param level   Level to append to the history.
     */
    private static void appendLevel(int[] history, int level) {
        // Drops the oldest entry at index 0 and shifts the rest left by one.
        System.arraycopy(history, 1, history, 0, HISTORY_LENGTH - 1);
        history[HISTORY_LENGTH - 1] = level;
    }

    /**
     * Check whether a history contains only missing levels.
     */
    private static boolean isAllMissing(int[] history) {
        for (int level : history) {
            if (level != -100) {
                return false;
            }
        }
        return true;
    }

    private static int[] newLevelHistory(int level) {
        int[] history = new int[HISTORY_LENGTH];
        // Earlier slots are filled with 255, not -100. A new network is therefore purged only
        // after HISTORY_LENGTH consecutive updates without it.
        Arrays.fill(history, 0, HISTORY_LENGTH - 1, 255);
        history[HISTORY_LENGTH - 1] = level;
        return history;
    }

    public void saveState(Bundle bundle) {
        bundle.putParcelableArrayList(resultsKey, results);
        // An ArrayList of int[] is serializable, so it fits in the bundle as one value.
        bundle.putSerializable(levelsKey, levelHistories);
    }

    public interface ScanListener {
        void onScanUpdated();
    }

    private final ArrayList<ScanListener> listeners = new ArrayList<>();

    public void addListener(ScanListener listener) {
        // Duplicates, compared with equals, are ignored, so a listener is never notified twice.
        if (listeners.indexOf(listener) != -1) {
            return;
        }
        listeners.add(listener);
    }

    void updateResults(List<WifiAccessPoint> results) {
        // Every history first gets -100. Networks seen in this scan then overwrite that last slot
        // with their level.
        for (int[] history : levelHistories) {
            appendLevel(history, -100);
        }

        for (WifiAccessPoint result : results) {
            final int index = Collections.binarySearch(this.results, result, WifiAccessPoint.BY_BSSID);
            if (index >= 0) {
                levelHistories.get(index)[HISTORY_LENGTH - 1] = result.getLevel();
            } else {
                final int insertionPoint = -index - 1;
                // Inserting at the binarySearch insertion point keeps both lists sorted by BSSID
                // and aligned.
                this.results.add(insertionPoint, result);
                levelHistories.add(insertionPoint, newLevelHistory(result.getLevel()));
            }
        }

        // Purge results whose levels are all missing.
        for (int i = 0; i < levelHistories.size(); ) {
            int[] history = levelHistories.get(i);
            if (isAllMissing(history)) {
                levelHistories.remove(i);
                // Both lists lose the same index, which keeps them aligned.
                this.results.remove(i);
            } else {
                ++i;
            }
        }
    }

    void reset(boolean notify) {
        results.clear();
        levelHistories.clear();
        if (notify) {
            for (ScanListener listener : listeners) {
                listener.onScanUpdated();
            }
        }
    }

    /**
     * Get the level histories for each network.
     */
    public List<int[]> getLevelHistories() {
        // The list is read-only, but the int[] entries it holds can still be written.
        return Collections.unmodifiableList(levelHistories);
    }

    /**
     * Restore results and levels from bundle.
     * @param bundle Saved state bundle.
     */
    @SuppressWarnings("unchecked")
    public void restoreState(Bundle bundle) {
        ArrayList<WifiAccessPoint> savedResults =
                bundle.getParcelableArrayList(resultsKey);
        if (savedResults != null) {
            // Results and levels are replaced independently. They stay aligned only if both come
            // from the same saveState.
            this.results = savedResults;
        }

        ArrayList<int[]> savedLevels =
                (ArrayList<int[]>) bundle.getSerializable(levelsKey);
        if (savedLevels != null) {
            this.levelHistories = savedLevels;
        }
    }

    public void removeListener(ScanListener listener) {
        int index = listeners.indexOf(listener);
        if (index != -1) {
            listeners.remove(index);
        }
    }
}
