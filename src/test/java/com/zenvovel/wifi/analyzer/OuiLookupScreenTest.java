/*
 * Drives the OUI lookup screen under Robolectric to check vendor names, address-flag suffixes and
 * malformed input. start reaches the screen through the main screen's menu, type writes into the
 * input field, and shown reads back which of three states is on screen. The tests rely on the
 * screen updating as text changes, with no search press, and on the search button or the IME
 * search action to report a bad format.
 */
package com.zenvovel.wifi.analyzer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OuiLookupScreenTest {

    /**
     * Reaches the screen the way a user would: clicks the oui_lookup menu item on a main screen
     * started with MainScreenTest's fixture networks, then builds the activity from the intent
     * that click started.
     */
    static OuiLookupScreen start() {
        MainScreen main = MainScreenTest.start(8, MainScreenTest.NETWORKS);
        shadowOf(main).clickMenuItem(R.id.oui_lookup);
        return Robolectric.buildActivity(OuiLookupScreen.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /** Types the text and tells what shows: "vendor attr" or "wrong" or "" (nothing). */
    static String type(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.input)).setText(text);
        return shown(screen);
    }

    /**
     * The wrong-format view is checked first, so a visible error wins. A hidden result gives "".
     * Otherwise the org text is returned, followed by a space and the attr text when attr is
     * visible; for example "Unknown vendor" with attr "(L)" gives "Unknown vendor (L)".
     */
    static String shown(Activity screen) {
        if (screen.findViewById(R.id.wrong_format).getVisibility() == View.VISIBLE) {
            return "wrong";
        }
        if (screen.findViewById(R.id.result).getVisibility() != View.VISIBLE) {
            return "";
        }
        TextView attr = screen.findViewById(R.id.attr);
        return ((TextView) screen.findViewById(R.id.org)).getText()
                + (attr.getVisibility() == View.VISIBLE ? " " + attr.getText() : "");
    }

    @Test
    public void typedPrefixShowsVendor() {
        OuiLookupScreen screen = start();
        assertEquals("Raspberry Pi Foundation", type(screen, "b8:27:eb"));
        // A full six-byte address resolves the same way as its three-byte prefix 00:00:0C.
        assertEquals("Cisco Systems, Inc", type(screen, "00:00:0C:12:34:56"));
        assertEquals("Google, Inc.", type(screen, "3C:5A:B4"));
        assertEquals("Unknown vendor", type(screen, "00:ab:cd"));
        assertEquals("Apple, Inc.", type(screen, "00:03:93"));
        // Long press on the result copies the vendor.
        screen.findViewById(R.id.result).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Apple, Inc.", clipboard.getText().toString());
    }

    @Test
    public void prefixFormsAndMalformedInput() {
        OuiLookupScreen screen = start();
        // ':' or '-' or no separator, 3 to 6 bytes, any case, surrounding blanks.
        assertEquals("Private", type(screen, "AC-DE-48"));
        assertEquals("VMware, Inc.", type(screen, " 005056a1b2c3 "));
        assertEquals("VMware, Inc.", type(screen, "00-50-56-A1"));
        // U/L and I/G bits.
        assertEquals("Unknown vendor (L)", type(screen, "02:ab:cd"));
        assertEquals("Unknown vendor (M)", type(screen, "01:ab:cd"));
        assertEquals("Unknown vendor (LM)", type(screen, "03:ab:cd"));
        // Malformed: typing hides the result, search reports the format (button or IME action).
        for (String bad : new String[]{"00:1", "00:50-56", "00:50:56:01:02:03:04", "00:50:5G", "0050"}) {
            // A valid prefix is typed first so every bad input starts from a visible result; the
            // next assertion proves that typing the bad text hides it instead of leaving the old
            // vendor up.
            type(screen, "00:50:56");
            assertEquals(bad, "", type(screen, bad));
            screen.findViewById(R.id.search).performClick();
            assertEquals(bad, "wrong", shown(screen));
        }
        // Same sequence, but the format error is raised through the keyboard's search action
        // instead of the button.
        type(screen, "00:50:56");
        type(screen, "00:5");
        ((EditText) screen.findViewById(R.id.input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("wrong", shown(screen));
        // A valid prefix typed after the error replaces the wrong-format state with the vendor
        // again.
        assertEquals("VMware, Inc.", type(screen, "005056"));
    }
}
