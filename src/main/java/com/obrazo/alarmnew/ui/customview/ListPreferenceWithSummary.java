/*
 * Shows the label of the chosen value as the summary, which follows each change; when the value
 * matches no entry, getEntry is null and no summary shows.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/**
 * A ListPreference whose summary is the entry of its chosen value.
 */
public class ListPreferenceWithSummary extends ListPreference {

    public ListPreferenceWithSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        return getEntry();
    }
}
