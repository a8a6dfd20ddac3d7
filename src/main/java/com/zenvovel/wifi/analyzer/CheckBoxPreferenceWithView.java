/*
 * Checkbox preference that keeps the view most recently passed to onBindView, so other code can
 * reach that row's widgets through getBoundView; it returns null until the first bind.
 */
package com.zenvovel.wifi.analyzer;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreferenceWithView extends CheckBoxPreference {
    private View boundView;

    public CheckBoxPreferenceWithView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boundView = view;
    }

    public View getBoundView() {
        return boundView;
    }
}
