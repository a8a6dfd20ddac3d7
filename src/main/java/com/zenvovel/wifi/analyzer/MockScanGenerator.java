/*
 * Simulates drifting Wi-Fi signal levels for a fixed set of access points. Each network carries a
 * trend (up, down or hold), which nextScanResults applies to its level and then rerolls, so levels
 * move in runs. Only networks switched on through the config dialog are reported. The network list
 * round-trips through a Bundle as Parcelables via saveState and restoreState, and the dialog edits
 * the same network objects the generator scans.
 */
package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

class MockScanGenerator {
    private final static String STATE_KEY = MockScanGenerator.class.getSimpleName() + "-mock_scan_results";

    private static final Comparator<MockNetworkItem> frequencyComparator = new Comparator<MockNetworkItem>() {
        @Override
        public int compare(MockNetworkItem a1, MockNetworkItem a2) {
            // Orders items by ascending frequency, using the sign of the difference.
            return Integer.signum(a1.network.result.getFrequency() - a2.network.result.getFrequency());
        }
    };

    /**
     * Not final, because restoreState swaps in the list read from the Bundle.
     */
    private ArrayList<MockNetwork> mockNetworks = new ArrayList<MockNetwork>();
    private final Random random = new Random();

    MockScanGenerator() {
    }

    MockScanGenerator(ArrayList<WifiAccessPoint> apList) {
        for(WifiAccessPoint ap: apList) {
            MockNetwork network = new MockNetwork();
            network.result = ap;

            int sign = random.nextBoolean() ? 1 : -1;
            int level = random.nextInt(20);
            // The starting level is -60 plus or minus up to 19, so it falls between -79 and -41;
            // for example, sign -1 and level 7 give -67.
            network.result.setLevel(sign * level - 60);

            network.trend = Trend.values()[random.nextInt(Trend.values().length)];
            // New networks start disabled, since enabled defaults to false, and are not reported
            // until they are enabled in the dialog.
            mockNetworks.add(network);
        }
    }

    static AlertDialog createConfigDialog(Activity activity, final MockScanGenerator generator) {
        final List<MockNetworkItem> items = generator.buildSortedItems();
        String[] names = new String[items.size()];
        // Holds the pending choices; toggling a box only edits this array, and nothing reaches the
        // networks until OK is pressed.
        final boolean[] checked = new boolean[items.size()];

        for(int i = 0; i < items.size(); ++i) {
            names[i] = items.get(i).describe();
            checked[i] = items.get(i).isEnabled();
        }

        return new AlertDialog.Builder(activity)
            .setTitle("Mock gen config")
            .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for(int i = 0; i < items.size(); ++i) {
                        items.get(i).setEnabled(checked[i]);
                    }
                }
            })
            .setNegativeButton("Enable all", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignores the boxes and enables every listed network.
                    for(int i = 0; i < items.size(); ++i) {
                        items.get(i).setEnabled(true);
                    }
                }
            })
            .create();
    }

    private List<MockNetworkItem> buildSortedItems() {
        ArrayList<MockNetworkItem> list = new ArrayList<MockNetworkItem>(mockNetworks.size());

        for(MockNetwork network: mockNetworks) {
            // Items wrap the live MockNetwork objects, so enabling an item changes what
            // nextScanResults reports.
            list.add(new MockNetworkItem(network));
        }

        Collections.sort(list, frequencyComparator);
        return list;
    }

    public ArrayList<WifiAccessPoint> nextScanResults() {
        ArrayList<WifiAccessPoint> out = new ArrayList<WifiAccessPoint>();

        for(MockNetwork network: mockNetworks) {
            if(!network.enabled) {
                continue;
            }

            // chance weights the reroll below toward HOLD; for a holding network it becomes 6.
            int chance = 1;
            if(network.trend == Trend.HOLD) {
                chance = Trend.values().length * 2;

                if(random.nextBoolean()) {
                    // A holding network's level moves by 0 or 1 in either direction.
                    network.result.setLevel(network.result.getLevel() + random.nextInt(2));
                } else {
                    network.result.setLevel(network.result.getLevel() - random.nextInt(2));
                }
            } else {
                int step = random.nextInt(2) + 1;
                // The step is 1 or 2 times a factor of 5 (a 1-in-10 chance) or 2, giving 2, 4, 5
                // or 10.
                int factor = random.nextInt(10) == 1 ? 5 : 2;
                step *= factor;

                if(network.trend == Trend.UP) {
                    network.result.setLevel(network.result.getLevel() + step);
                } else if(network.trend == Trend.DOWN) {
                    network.result.setLevel(network.result.getLevel() - step);
                }
            }

            // The list receives the live result objects, so a later call changes levels in lists
            // handed out earlier.
            out.add(network.result);
            // Any draw past the last index folds into HOLD. A holding network draws nextInt(9), so
            // it keeps HOLD 7 times in 9 and otherwise turns UP or DOWN. A moving network draws
            // nextInt(4), giving UP or DOWN 1 time in 4 each and HOLD 2 times in 4. The new trend
            // takes effect on the next call.
            int nextIndex = Math.min(Trend.values().length - 1, random.nextInt(chance + Trend.values().length));
            network.trend = Trend.values()[nextIndex];
        }

        return out;
    }

    public void saveState(Bundle bundle) {
        bundle.putParcelableArrayList(STATE_KEY, mockNetworks);
    }

    public void restoreState(Bundle bundle) {
        // A missing key leaves the current networks in place.
        ArrayList<MockNetwork> list = bundle.getParcelableArrayList(STATE_KEY);
        if(list != null) {
            mockNetworks = list;
        }
    }

    interface MockScanSource {
        MockScanGenerator getMockGenerator();
    }

    private static class MockNetworkItem {
        private final MockNetwork network;

        private MockNetworkItem(MockNetwork network) {
            this.network = network;
        }

        public String describe() {
            ScanChannel channel = network.result.getApDetails();
            // A band value of 2 is shown as 5G, and any other value as 2.4G.
            return String.format(Locale.US, "%s(%s) %dMHz Ch. %s %sG", network.result.getSsid(), network.result.getBssid(),
                    network.result.getFrequency(), channel.getChannelLabel(), network.result.getBand() == 2 ? "5" : "2.4");
        }

        void setEnabled(boolean enabled) {
            network.enabled = enabled;
        }

        boolean isEnabled() {
            return network.enabled;
        }
    }

    private enum Trend {
        UP, DOWN, HOLD;
    }

    private static class MockNetwork implements Parcelable {
        Trend trend = Trend.HOLD;
        WifiAccessPoint result;
        boolean enabled = false;

        MockNetwork() {
        }

        private MockNetwork(Parcel in) {
            // The read order must match writeToParcel: trend, then result, then enabled.
            trend = (Trend) in.readSerializable();
            result = in.readParcelable(getClass().getClassLoader());
            enabled = (Boolean) in.readSerializable();
        }

        public static final Parcelable.Creator<MockNetwork> CREATOR = new Parcelable.Creator<MockNetwork>() {
            public MockNetwork createFromParcel(Parcel in) {
                return new MockNetwork(in);
            }

            public MockNetwork[] newArray(int size) {
                return new MockNetwork[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(trend);
            dest.writeParcelable(result, flags);
            dest.writeSerializable(enabled);
        }
    }
}
