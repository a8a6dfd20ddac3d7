/*
 * Looks up the vendor of a MAC address or prefix typed by the user. Every edit runs lookupOui
 * quietly, while the search button and the keyboard search action run it as an explicit search.
 * lookupOui parses the first three bytes, asks the application for a vendor entry and hands it to
 * showResult, or else shows the wrong-format notice or hides both views. The entry from the latest
 * lookup is kept in lastEntry, so a long press on the result view can copy the vendor name.
 * onCreate wires up the views, listeners, preferences and fade-in, and must run before any lookup
 * touches them.
 */
package com.zenvovel.wifi.analyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OuiLookupScreen extends Activity {
    // MAC address or prefix separated by ':', '-' or nothing; groups 1-3, 4-6 or 7-9 hold the OUI bytes
    private static final Pattern macPattern = Pattern.compile("(?:([0-9A-F]{2})\\:([0-9A-F]{2})\\:([0-9A-F]{2})(?:\\:[0-9A-F]{2}){0,3})|(?:([0-9A-F]{2})\\-([0-9A-F]{2})\\-([0-9A-F]{2})(?:\\-[0-9A-F]{2}){0,3})|(?:([0-9A-F]{2})([0-9A-F]{2})([0-9A-F]{2})(?:[0-9A-F]{2}){0,3})");
    private EditText inputField;
    private View resultView;
    private View wrongFormatView;
    private TextView organizationText;
    private TextView attributeText;
    /**
     * Entry from the latest lookup. It may be null when getVendorByOui returned null, and it is
     * reset to null on a mismatch, so the copy menu item then does nothing.
     */
    private OuiDatabase.VendorInfo lastEntry;
    private Animation fadeInAnimation;
    private SharedPreferences preferences;
    /**
     * The search button runs an explicit lookup and then hides the soft keyboard.
     */
    private final View.OnClickListener searchClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            OuiLookupScreen.this.lookupOui(true);
            OuiLookupScreen.this.hideKeyboard(OuiLookupScreen.this.inputField);
        }
    };
    private final TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs a quiet lookup after every edit, so half-typed input hides both views instead of
        // flagging a wrong format.
        public void afterTextChanged(Editable editable) {
            OuiLookupScreen.this.lookupOui(false);
        }
    };
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Returning false leaves the default handling of the action in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                OuiLookupScreen.this.lookupOui(true);
            }
            return false;
        }
    };

    /**
     * Running fades are cleared first so a half-finished animation cannot leave a view showing
     * after it is set to GONE.
     */
    private void hideAll() {
        this.wrongFormatView.clearAnimation();
        this.resultView.clearAnimation();
        if (this.wrongFormatView.getVisibility() != View.GONE) {
            this.wrongFormatView.setVisibility(View.GONE);
        }
        if (this.resultView.getVisibility() != View.GONE) {
            this.resultView.setVisibility(View.GONE);
        }
    }

    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open explicitly.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The fade-in starts only when the result view was not already VISIBLE, so repeated
     * lookups while typing do not restart it.
     */
    private void showResult(OuiDatabase.VendorInfo vendorInfo) {
        this.wrongFormatView.clearAnimation();
        this.resultView.clearAnimation();
        if (this.wrongFormatView.getVisibility() != View.GONE) {
            this.wrongFormatView.setVisibility(View.GONE);
        }
        if (this.resultView.getVisibility() != View.VISIBLE) {
            this.resultView.startAnimation(this.fadeInAnimation);
            this.resultView.setVisibility(View.VISIBLE);
        }
        // A null entry still shows the result view, with the org_known string and no attribute
        // tag.
        if (vendorInfo == null) {
            this.organizationText.setText(R.string.org_known);
            this.attributeText.setVisibility(View.GONE);
            return;
        }
        if (vendorInfo.vendorName == null) {
            this.organizationText.setText(R.string.org_known);
        } else {
            this.organizationText.setText(vendorInfo.vendorName);
        }
        // The tag is "(L)" when not universal, "(M)" when not unicast, "(LM)" when both, and
        // hidden when neither.
        String tag = "";
        if (!vendorInfo.isUniversal) {
            tag = "(L";
        }
        if (!vendorInfo.isUnicast) {
            if (tag.isEmpty()) {
                tag = tag + "(";
            }
            tag = tag + "M";
        }
        if (tag.isEmpty()) {
            this.attributeText.setVisibility(View.GONE);
            return;
        }
        this.attributeText.setVisibility(View.VISIBLE);
        this.attributeText.setText(tag + ")");
    }

    /**
     * explicitSearch is true for an explicit search: a mismatch then shows the wrong-format
     * notice rather than hiding everything.
     */
    private void lookupOui(boolean explicitSearch) {
        int firstGroup;
        // Spaces are trimmed and the text is uppercased because the pattern only accepts A-F.
        // Locale.US keeps the case mapping the same whatever the device language.
        String input = this.inputField.getText().toString().trim().toUpperCase(Locale.US);
        Matcher matcher = macPattern.matcher(input);
        if (!matcher.matches()) {
            if (explicitSearch) {
                showWrongFormat();
            } else {
                hideAll();
            }
            this.lastEntry = null;
            return;
        }
        // Each alternative fills only its own three groups and leaves the rest null, so the first
        // non-null group shows which separator was used.
        if (matcher.group(1) != null) {
            firstGroup = 1;
        } else if (matcher.group(4) != null) {
            firstGroup = 4;
        } else {
            firstGroup = 7;
        }
        // For example, "00:1a:2b" becomes "00:1A:2B" and matches groups 1-3. That gives "001A2B",
        // which parses as hex to 6699. Extra bytes of a full address are ignored, and the largest
        // key, FFFFFF, still fits in an int.
        OuiDatabase.VendorInfo vendorInfo = ((AnalyzerApp) getApplication()).getVendorByOui(Integer.parseInt(matcher.group(firstGroup) + matcher.group(firstGroup + 1) + matcher.group(firstGroup + 2), 16));
        showResult(vendorInfo);
        // Stored after showResult so the copy menu always acts on the entry now on screen.
        this.lastEntry = vendorInfo;
    }

    private void showWrongFormat() {
        this.wrongFormatView.clearAnimation();
        this.resultView.clearAnimation();
        if (this.wrongFormatView.getVisibility() != View.VISIBLE) {
            this.wrongFormatView.startAnimation(this.fadeInAnimation);
            this.wrongFormatView.setVisibility(View.VISIBLE);
        }
        if (this.resultView.getVisibility() != View.GONE) {
            this.resultView.setVisibility(View.GONE);
        }
    }

    private boolean isImmersiveModeEnabled() {
        return Settings.isImmersiveMode(this.preferences);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = getSharedPreferences("preference_name", MODE_PRIVATE);
        ActionBarHelper.setHomeUpEnabled(this, true);
        setContentView(R.layout.oui_lookup);
        this.fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_slow);
        // This overrides whatever duration the animation resource sets.
        this.fadeInAnimation.setDuration(300);
        this.inputField = findViewById(R.id.input);
        this.inputField.setOnEditorActionListener(this.editorActionListener);
        this.inputField.addTextChangedListener(this.textWatcher);
        findViewById(R.id.search).setOnClickListener(this.searchClickListener);
        this.resultView = findViewById(R.id.result);
        this.wrongFormatView = findViewById(R.id.wrong_format);
        this.organizationText = findViewById(R.id.org);
        this.attributeText = findViewById(R.id.attr);
        // Both views stay hidden until the first lookup decides which one to show.
        this.resultView.setVisibility(View.GONE);
        this.wrongFormatView.setVisibility(View.GONE);
        // Lets a long press on the result view open the menu built in onCreateContextMenu.
        registerForContextMenu(this.resultView);
        if (isImmersiveModeEnabled()) {
            ActivityTheme.setActionBarBackground(this);
        }
    }

    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        if (view == this.resultView) {
            contextMenu.add(R.string.contextCopy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    OuiDatabase.VendorInfo vendorInfo = OuiLookupScreen.this.lastEntry;
                    // With no vendor name there is nothing to copy, so the click is reported as
                    // unhandled. Otherwise the name goes to the legacy text clipboard.
                    if (vendorInfo == null || vendorInfo.vendorName == null) {
                        return false;
                    }
                    ((ClipboardManager) OuiLookupScreen.this.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(vendorInfo.vendorName);
                    return true;
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return false;
        }
        // CLEAR_TOP returns to an existing MainScreen in the task and finishes the activities
        // above it, instead of stacking a new copy.
        Intent intent = new Intent(this, MainScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

    /**
     * While Settings.isImmersiveMode holds, the immersive UI is re-applied on every touch and
     * whenever focus returns.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (isImmersiveModeEnabled()) {
            ActivityTheme.setImmersiveUi(this);
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Focus can come back after the system bars were shown, for example when a dialog or the
     * keyboard closes, so the immersive UI is applied again.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isImmersiveModeEnabled()) {
            ActivityTheme.setImmersiveUi(this);
        }
    }
}
