package com.zenvovel.wifi.analyzer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Does sorting and duplicates removal in List of WifiAccessPoint.
 */
class AccessPointDeduper {

    /**
     * Shared comparator instance; this code is not reentrant.
     */
    private static final ApComparator comparator = new ApComparator();

    /**
     * Takes a List of WifiAccessPoints and sort it using BSSID, SSID, frequency and capabilities
     * as key parameters. After that program removes duplicates (all parameters are the same). List
     * is modified in place.
     *
     * @param accessPoints List of WifiAccessPoints
     */
    static void sortAndDedupe(List<WifiAccessPoint> accessPoints) {
        // We sort indexes instead of the items
        final int size = accessPoints.size();

        if (size == 0) {
            // Empty list, do nothing
            return;
        }

        // Sorts indexes rather than items, so duplicates are nulled at their original positions.
        // Survivors keep their original order in the list.
        Integer[] indexes = new Integer[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }

        // Sort
        comparator.setItems(accessPoints);
        // The comparator is a shared static with per-call state, so this method must not run
        // concurrently.
        Arrays.sort(indexes, comparator);
        // Dropping the reference keeps the static comparator from holding the list.
        comparator.setItems(null);
        WifiAccessPoint previous = null;
        // Equal keys end up adjacent with the strongest level first, so the first of each group is
        // kept and weaker copies are nulled.
        for (int source = 0; source < size; source++) {
            int sourceIndex = indexes[source];
            WifiAccessPoint ap = accessPoints.get(sourceIndex);
            if (previous != null) {
                if (previous.getBssid().equals(ap.getBssid()) && previous.getSsid()
                        .equals(ap.getSsid()) && previous.getFrequency() == ap.getFrequency() &&
                        previous.getCapabilities().equals(ap.getCapabilities())) {
                    // Duplicate, just mark for removal
                    accessPoints.set(sourceIndex, null);
                    continue;
                }
            }
            previous = ap;
        }
        // Remove nulls
        for (int i = size - 1; i >= 0; i--) {
            // Walking from the end keeps the indexes still to be checked valid after each remove.
            if (accessPoints.get(i) == null) {
                accessPoints.remove(i);
            }
        }
    }

    /**
     * Helper class to be able to sort indirectly
     */
    private static class ApComparator implements Comparator {

        private List<WifiAccessPoint> items;

        public int compareIndexes(Integer lhs, Integer rhs) {
            WifiAccessPoint left = items.get(lhs);
            WifiAccessPoint right = items.get(rhs);

            int cmp = left.getBssid().compareTo(right.getBssid());
            if (cmp == 0) {
                cmp = left.getSsid().compareTo(right.getSsid());
                if (cmp == 0) {
                    cmp = left.getFrequency() - right.getFrequency();
                    if (cmp == 0) {
                        cmp = left.getCapabilities().compareTo(right.getCapabilities());
                        // Reversed operands put the higher level first, e.g. -40 sorts before -70.
                        if (cmp == 0) {
                            // Same, just sort by signal level
                            cmp = right.getLevel() - left.getLevel();
                        }
                    }
                }
            }
            return cmp;
        }

        public void setItems(List<WifiAccessPoint> items) {
          this.items = items;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareIndexes((Integer) lhs, (Integer) rhs);
        }
    }
}
