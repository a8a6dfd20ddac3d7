/*
 * Screen for editing an ordered color palette, shown as a list of swatches followed by an add row.
 * Tapping a swatch or the add row opens one reused picker dialog, and editingIndex tells its OK
 * handler whether to replace an entry or append one. The context menu moves or deletes entries,
 * and the options menu adds, restores the defaults or clears everything. Every change passes the
 * array to setColors so the adapter redraws. The list is written to preferences on each pause as
 * comma-separated integers, and loadColors reads it back, falling back to the built-in defaults.
 */
package com.zenvovel.wifi.analyzer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvovel.wifi.analyzer.pro.R;

public class ColorsConfigScreen extends ListActivity implements OnItemClickListener {

    /**
     * Thirteen ARGB colors, used whenever nothing valid is stored. The array is shared, so any
     * code that changes entries clones it first.
     */
    private static final int[] defaultColors = new int[] { 0xFFFF0000, 0xFF0000FF, 0xFF00FFFF,
            0xFF00FF00, 0xFFFFFF00, 0xFF888888, 0xFFFF80FF, 0xFF8000FF, 0xFFFF7F00,
            0xFFFF7F7F, 0xFFF319A7, 0xFF7F7FFF, 0xFFFFFFFF, };

    private static final int DIALOG_COLOR_CONFIG = 1;

    private AnalyzerApp app;

    private SharedPreferences preferences;
    /**
     * Can hold the defaultColors instance itself. saveColors and onSaveInstanceState compare by
     * identity against that instance to decide whether anything needs storing.
     */
    private int[] colors;
    private ColorPickerView colorPicker;
    /**
     * -1 means the dialog's OK appends a new color; any other value is the index of the color
     * being replaced. It is kept in the instance state so a pending edit survives recreation.
     */
    private int editingIndex = -1;

    private final static String SEPARATOR = ",";
    private final static String COLOR_PREF_KEY = "customized_colors";

    private DisplayMetrics displayMetrics;
    private Resources resources;

    /**
     * Returns null for a null or empty array. Otherwise the decimal ints are joined with commas;
     * because alpha 0xFF sets the sign bit, {0xFFFF0000, 0xFF0000FF} becomes "-65536,-16776961".
     */
    private static String serializeColors(final int[] colors) {
        if (colors == null || colors.length == 0) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        final int size = colors.length;
        for (int i = 0; i < size; i++) {
            builder.append(colors[i]);
            if (i != size - 1) {
                builder.append(SEPARATOR);
            }
        }
        return builder.toString();
    }

    /**
     * Loads the picker with the existing color before showing the dialog; the OK handler later
     * reads editingIndex to know which slot to overwrite.
     */
    private void editColor(int index) {
        editingIndex = index;
        colorPicker.setCurrentColor(colors[index]);
        showDialog(DIALOG_COLOR_CONFIG);
    }

    /**
     * Static, so callers can read the palette without opening this screen. Returns the defaults
     * when the key is absent or its value cannot be parsed.
     */
    public static int[] loadColors(final SharedPreferences preferences) {
        int[] result = defaultColors;
        final String colorsPrefValue = preferences.getString(COLOR_PREF_KEY, null);
        if (colorsPrefValue != null) {
            final int[] colors = parseColors(colorsPrefValue);
            if (colors != null) {
                result = colors;
            }
        }
        return result;
    }

    /**
     * The pattern "\\," escapes the comma for the regex split. If any single entry is not a
     * number, the whole string is rejected with null, and loadColors then uses the defaults
     * instead of a partial list.
     */
    private static int[] parseColors(final String colorsPrefValue) {
        int[] colors = null;
        final String[] colorStrings = colorsPrefValue.split("\\" + SEPARATOR);
        final int size = colorStrings.length;
        if (size != 0) {
            int[] tempColors = new int[size];
            for (int i = 0; i < size; i++) {
                try {
                    tempColors[i] = Integer.valueOf(colorStrings[i]);
                } catch (NumberFormatException e) {
                    tempColors = null;
                    break;
                }
            }
            colors = tempColors;
        }
        return colors;
    }

    private void loadSavedColors() {
        setColors(loadColors(preferences));
    }

    /**
     * Every change goes through here so the adapter redraws. Passing the same array that was
     * mutated in place also works, because the notification is what refreshes the list.
     */
    private void setColors(final int[] colors) {
        this.colors = colors;
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    private static final int MENU_MOVE_UP = 1;
    private static final int MENU_MOVE_DOWN = 2;
    private static final int MENU_DELETE = 3;

    private void saveColors() {
        // An empty list and the untouched defaults are both stored by removing the key. loadColors
        // then returns the defaults, so a list emptied by the user comes back as the defaults the
        // next time it is loaded.
        if ((colors.length == 0) || (colors == defaultColors)) {
            preferences.edit().remove(COLOR_PREF_KEY).apply();
        }
        else {
            preferences.edit()
                    .putString(COLOR_PREF_KEY, serializeColors(colors))
                    .apply();
        }
    }

    /**
     * editingIndex -1 marks an add, and the picker starts at red.
     */
    private void addColor() {
        editingIndex = -1;
        colorPicker.setCurrentColor(Color.RED);
        showDialog(DIALOG_COLOR_CONFIG);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterContextMenuInfo) {
            AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;
            // A count below 2 means only the add row is present, so there is no color to act on.
            if (getListAdapter().getCount() < 2) {
                return false;
            }
            final int index = adapterContextMenuInfo.position;
            switch (item.getItemId()) {
                case MENU_DELETE: {
                    if (colors != null) {
                        final int length = colors.length;
                        // Delete example: with length 5 and index 2, the first copy moves entries
                        // 0–1 into temp 0–1 and the second moves entries 3–4 into temp 2–3. Index
                        // 0 skips the first copy, and the last index skips the second.
                        final int[] tempColors = new int[length - 1];
                        int offset = 0;
                        if (index > 0) {
                            System.arraycopy(colors, 0, tempColors, 0, index);
                            offset = index;
                        }
                        if (index < length - 1) {
                            System.arraycopy(colors, index + 1, tempColors, offset, length - index - 1);
                        }
                        setColors(tempColors);
                    }
                    break;
                }
                case MENU_MOVE_DOWN: {
                    if (colors != null) {
                        // Cloning before the swap keeps the shared defaults unchanged and makes
                        // the identity checks treat the list as customized.
                        if (colors == defaultColors) {
                            colors = defaultColors.clone();
                        }
                        final int oldValue = colors[index];
                        colors[index] = colors[index + 1];
                        colors[index + 1] = oldValue;
                        setColors(colors); // ListAdapter will be notified
                    }
                    break;
                }
                case MENU_MOVE_UP: {
                    if (colors != null) {
                        if (colors == defaultColors) {
                            colors = defaultColors.clone();
                        }
                        final int oldValue = colors[index];
                        colors[index] = colors[index - 1];
                        colors[index - 1] = oldValue;
                        setColors(colors); // ListAdapter will be notified
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The application object is read before super.onCreate; onResume and onPause use it to
        // report this screen's state.
        app = (AnalyzerApp) getApplication();
        super.onCreate(savedInstanceState);
        ActionBarHelper.setHomeUpEnabled(this, true);
        displayMetrics = getResources().getDisplayMetrics();
        resources = getResources();
        // Colors live in this named private preferences file, separate from the default shared
        // preferences.
        preferences = getSharedPreferences("preference_name", Context.MODE_PRIVATE);
        colorPicker = new ColorPickerView(this);
        setListAdapter(new ColorListAdapter());
        // TRANSCRIPT_MODE_NORMAL scrolls the list to the end on data changes when the last item
        // was already visible, so a newly appended color stays in view.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        // When the activity is recreated, colors come from onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            loadSavedColors();
        }
        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenuInfo menuInfo) {
        if (!(menuInfo instanceof AdapterContextMenuInfo)) {
            return;
        }
        AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;

        // The last adapter position is the add row, which gets no context menu.
        int extrasCount = 1; // 1 extra entry to add new color
        int lastIndex = getListAdapter().getCount() - extrasCount ;
        int index = adapterContextMenuInfo.position;
        // don't allow to change add button
        if (index == lastIndex) return;
        if (index != 0) {
            menu.add(0, MENU_MOVE_UP, 0, R.string.contextMoveUp);
        }
        // Move down is offered only above the last color. For example, 3 colors give a count of 4
        // and a lastIndex of 3, so index 2, the last color, fails the test 2 < 2.
        if (index < lastIndex - 1) {
            menu.add(0, MENU_MOVE_DOWN, 0, R.string.contextMoveDown);
        }
        menu.add(0, MENU_DELETE, 0, R.string.contextDelete);
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            // The activity creates this managed dialog once and reuses it, so colorPicker is added
            // to a layout only here. addColor and editColor just set the picker's color before
            // calling showDialog.
            case DIALOG_COLOR_CONFIG:
                final Resources res = getResources();
                final ScrollView layout = new ScrollView(this);
                layout.addView(colorPicker, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setMinimumWidth(res.getDimensionPixelSize(R.dimen.colorpicker_min_width));
                final int padding = res.getDimensionPixelSize(R.dimen.colorpicker_padding);
                layout.setPadding(padding, padding, padding, padding);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialogPickColor)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final int color = colorPicker.getCurrentColor();
                                if (editingIndex == -1) {
                        /* Add a new color */
                                    int length = (colors == null) ? 0 : colors.length;
                                    final int[] tempColors = new int[length + 1];
                                    if (colors != null) {
                                        System.arraycopy(colors, 0, tempColors, 0, length);
                                    }
                                    tempColors[length] = color;
                                    setColors(tempColors);
                                }
                                else {
                        /* Edit existing color */
                                    if (colors == defaultColors) {
                                        colors = defaultColors.clone();
                                    }
                                    colors[editingIndex] = color;
                                    setColors(colors); // ListAdapter will be notified
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.colors_config_opt_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // The last position is the add row; every other position is an index into colors.
        if (position == getListAdapter().getCount() - 1) {
            addColor();
        } else {
            editColor(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.colors_opt_add) {
            addColor();
        } else if (id == R.id.colors_opt_restore) {
            // Passing the shared defaults instance means saveColors will remove the stored key.
            setColors(defaultColors);
        } else if (id == R.id.colors_opt_delete_all) {
            setColors(new int[]{});
        } else if (id == android.R.id.home) {
            // With CLEAR_TOP, an existing Settings instance in the task is brought back instead of
            // a new one being stacked on top.
            final Intent intent = new Intent(this, Settings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        app.onScreenPaused(this);
        // Colors are saved on every pause, so changes persist without an explicit save action.
        saveColors();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        editingIndex = savedInstanceState.getInt("being_edited");
        int[] savedColors = savedInstanceState.getIntArray("colors");
        // A missing "colors" entry means the defaults were showing, because onSaveInstanceState
        // skips the array in that case.
        setColors(savedColors == null ? defaultColors : savedColors);
        colorPicker.setCurrentColor(savedInstanceState.getInt("dialog_color"));
    }

    @Override
    public void onResume() {
        super.onResume();
        app.onScreenResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("being_edited", editingIndex);
        // This identity check keeps the untouched defaults out of the bundle; on restore, the
        // missing array is mapped back to defaultColors.
        if (colors != defaultColors) {
            outState.putIntArray("colors", colors);
        }

        outState.putInt("dialog_color", colorPicker.getCurrentColor());
    }

    /**
     * Reads the outer colors field directly: positions 0 to n-1 are colors and position n is the
     * add row.
     */
    private class ColorListAdapter extends BaseAdapter {

        final int entryHeight = resources.getDimensionPixelSize(R.dimen.colorconfig_enry_height);
        final float textSize = 18f;
        final int paddingLeft = resources.getDimensionPixelSize(R.dimen.colorconfig_entry_padding_left);
        /**
         * Converts 5 dp to pixels; on a display with density 2 this gives 10 px.
         */
        final int padding = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, displayMetrics));

        public int getCount() {
            // The +1 is the add row, so a null colors array still gives one row.
            return (colors == null ? 0 : colors.length) + 1; // "+1" for add button
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, final View convertView,
                final ViewGroup parent) {
            final View view;
            // There are two row kinds. A convertView is reused only when its class matches the
            // kind needed; otherwise a new view is built.
            if (position == getCount() - 1) {
                if ((convertView == null) || !(convertView instanceof LinearLayout)) {
                    final LinearLayout addRow = new LinearLayout(ColorsConfigScreen.this);
                    view = addRow;
                    addRow.setMinimumHeight(entryHeight);
                    addRow.setOrientation(LinearLayout.HORIZONTAL);
                    addRow.setGravity(Gravity.CENTER_VERTICAL);
                    final ImageView icon = new ImageView(ColorsConfigScreen.this);
                    icon.setImageResource(android.R.drawable.ic_input_add);
                    addRow.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                    final TextView textView = new TextView(ColorsConfigScreen.this);
                    textView.setText(R.string.colorsConfigAdd);
                    textView.setTextSize(textSize);
                    addRow.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                    addRow.setMinimumHeight(entryHeight);
                    addRow.setPadding(paddingLeft, padding, padding, padding);
                } else {
                    view = convertView;
                }
            } else {
                if ((convertView == null) || !(convertView instanceof ColorSwatchView)) {
                    final ColorSwatchView colorView = new ColorSwatchView(ColorsConfigScreen.this);
                    view = colorView;
                    colorView.setMinimumHeight(entryHeight);
                    colorView.setPadding(paddingLeft, padding, padding, padding);
                } else {
                    view = convertView;
                }
                ((ColorSwatchView) view).setSwatchColor(colors[position]);
            }
            return view;
        }

    }

    /**
     * Draws a rounded rectangle filled with the swatch color, then a stroked line path to its
     * right.
     */
    private class ColorSwatchView extends View {

        public ColorSwatchView(Context context) {
            super(context);
            // paint is already set because field initializers run before the constructor body, but
            // color is still 0 here; setSwatchColor supplies the real value.
            paint.setColor(color);
            paint.setAntiAlias(true);
        }

        private int color;

        private final Paint paint = new Paint();

        private final int offset1X = resources.getDimensionPixelOffset(R.dimen.colorconfig_path_offset1_x);
        private final int offset1Y = resources.getDimensionPixelOffset(R.dimen.colorconfig_path_offset1_y);
        private final int offset2X = resources.getDimensionPixelOffset(R.dimen.colorconfig_path_offset2_x);
        private final int offset2Y = resources.getDimensionPixelOffset(R.dimen.colorconfig_path_offset2_y);
        private final int offset3X = resources.getDimensionPixelOffset(R.dimen.colorconfig_path_offset3_x);

        private final float rectWidth = resources.getDimensionPixelSize(R.dimen.colorconfig_rect_width);
        private final float rectRadius = resources.getDimensionPixelSize(R.dimen.colorconfig_rect_r);

        private final float strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics);

        private final RectF rect = new RectF();
        private final Path path = new Path();

        void setSwatchColor(final int color) {
            this.color = color;
            paint.setColor(color);
            invalidate();
        }

        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // The same paint is used for both fill and stroke, so its style and color are reset on
            // every draw.
            paint.setStyle(Style.FILL);
            paint.setColor(color);
            final float left = getPaddingLeft();
            final float right = left + rectWidth;
            final float top = getPaddingTop();
            // For example, height 60 with padding 5 at top and bottom gives a rectangle from y 5 to
            // y 55.
            final float bottom = getHeight() - getPaddingBottom();
            rect.set(left, top, right, bottom);
            canvas.drawRoundRect(rect, rectRadius, rectRadius, paint);

            paint.setStyle(Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // rewind drops the previous points and keeps the allocated storage, since the same
            // Path is reused on every draw.
            path.rewind();
            // The path starts one rectWidth past the rectangle's right edge, at its bottom. For
            // example, a left padding of 10 and a rectWidth of 40 give a rectangle from x 10 to 50
            // and a start at x 90. Each offset then moves the pen, and the final segment ends at
            // the top.
            int pathX = (int) (rect.right + rectWidth);
            int pathY = (int) bottom;
            path.moveTo(pathX, pathY);
            pathX += offset1X;
            pathY -= offset1Y;
            path.lineTo(pathX, pathY);
            pathX += offset2X;
            pathY += offset2Y;
            path.lineTo(pathX, pathY);
            pathX += offset3X;
            path.lineTo(pathX, (int)top);
            canvas.drawPath(path, paint);
        }

    }
}
